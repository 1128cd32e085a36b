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
	long assetSize;

	MarketLaunchThread() {
		launched = false;
	}

	private Handler handler = new DismissHandler(this);

	public void run() {

		try {
			//  send request to server
			String urlStr = String.format("http://www.bookpublisher.example/android/market2.php?p=%s&as=%d&st=%s&do=%s"
				, productId, assetSize, ReaderState.localeCode, AlertManager.scramble(AlertManager.getAndroidId()));
			URL u = new URL(urlStr);
			byte[] b = AlertManager.readUrlBytes(u);
			if (b != null) {
				String receive = new String(b, "UTF-8");
				// response is the intent data and its salted checksum, separated by {$$$}
				String[] vals = receive.split("\\{\\$\\$\\$\\}");
				if (vals.length == 2) {
					String intentData = vals[0];
					String md5er = "SALT_PLACEHOLDER" + intentData;
					String md5sum = vals[1];
					if (md5sum.equals(AlertManager.md5Of(md5er))) {
						if (intentData.indexOf("uri:") != 0) {
							String[] args = intentData.split("\\{\\$\\$\\}");

							Intent i = new Intent(args[0]);

							for (int arg = 1; arg < args.length; ++arg) {
								String[] kv = args[arg].split("\\{\\$\\}");
								i.putExtra(kv[0], kv[1]);
							}

							ReaderState.appContext.startActivity(i);
						} else {
							intentData = intentData.substring(4);

							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentData));

							ReaderState.appContext.startActivity(i);
						}

						launched = true;
					}
				}
			}
		} catch (Exception e) {
		}

		handler.sendEmptyMessage(0);

	}

}
