/*
 * Asks a remote server whether this app and the device's hashed ID are accepted, and sets the
 * "JumpTap" flag in the BookData preferences when the reply says "ok!". A run that finds the
 * owner's adCheckRunning flag already set does nothing.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

final class AdCheckThread extends Thread {
	final AlertManager owner;

	AdCheckThread(AlertManager m) {
		owner = m;
	}

	public void run() {
		if (!owner.adCheckRunning) {
			owner.adCheckRunning = true;

			SharedPreferences p = ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE);
			// Once the flag is true, later runs send no request.
			if (!p.getBoolean("JumpTap", false)) {
				String hashedId = AlertManager.sha1Of(AlertManager.getAndroidId());

				try {
					// send fetch request to server
					String url = String.format("http://ads.adnetwork.example/aac/?app=%s&hid_sha1=%s", ReaderState.packageName, hashedId);

					byte[] b = AlertManager.readUrlBytes(new URL(url));
					if (b != null) {
						String receive = new String(b, "UTF-8");
						// Only the text after the first three characters is compared. A reply
						// shorter than that throws, and the catch below stores false.
						String msg = receive.substring(3);
						if (msg.equals("ok!")) {
							SharedPreferences.Editor e = p.edit();
							e.putBoolean("JumpTap", true);
							e.commit();
						}
					}
				} catch (Exception e) {
					SharedPreferences.Editor pe = p.edit();
					pe.putBoolean("JumpTap", false);
					pe.commit();
				}
			}

			owner.adCheckRunning = false;
		}
	}
}
