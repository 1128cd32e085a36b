/*
 * Fetches Intent data for productId and code from a server and checks its salted MD5 checksum. It
 * starts the described activity only when they match, and progressDialog must be set before
 * start().
 */
package com.prirovia.bookcommon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.net.URL;

final class MarketLaunchThread extends Thread {
	AlertManager owner;
	ProgressDialog progressDialog;
	boolean launched;
	String productId;
	long code;

	MarketLaunchThread() {
		launched = false;
	}

	private Handler handler = new DismissHandler(this);

	public void run() {

		try {
			//  send request to server
			String urlStr = String.format("http://www.bookpublisher.example/android/market2.php?p=%s&as=%d&st=%s&do=%s"
				, productId, code, ReaderState.localeCode, AlertManager.sha1Of(AlertManager.getAndroidId()));
			byte[] b = AlertManager.readUrlBytes(new URL(urlStr));
			if (b != null) {
				String receive = new String(b, "UTF-8");
				// response is the intent data and its salted checksum, separated by {$$$}
				String[] parts = receive.split("\\{\\$\\$\\$\\}");
				if (parts.length == 2) {
					String intentData = parts[0];
					String salted = "SALT_PLACEHOLDER" + intentData;
					String md5sum = parts[1];
					if (md5sum.equals(AlertManager.md5Of(salted))) {
						// Otherwise the data is an action followed by key{$}value extras, all
						// separated by {$$}. For example, "act{$$}k{$}v" gives Intent("act") with
						// extra k=v.
						if (intentData.indexOf("uri:") != 0) {
							String[] args = intentData.split("\\{\\$\\$\\}");

							Intent intent = new Intent(args[0]);

							for (int arg = 1; arg < args.length; ++arg) {
								String[] kv = args[arg].split("\\{\\$\\}");
								intent.putExtra(kv[0], kv[1]);
							}

							ReaderState.appContext.startActivity(intent);
						} else {
							intentData = intentData.substring(4);

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentData));

							ReaderState.appContext.startActivity(intent);
						}

						launched = true;
					}
				}
			}
		} catch (Exception e) {
		}

		// This is sent on every path, even after a swallowed exception, so the dialog always
		// closes.
		handler.sendEmptyMessage(0);

	}

}
