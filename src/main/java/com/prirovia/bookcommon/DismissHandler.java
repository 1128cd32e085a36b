/*
 * Closes the worker's progress dialog on the handler's looper, clears its owner, and shows the
 * market error if nothing was launched.
 */
package com.prirovia.bookcommon;

import android.os.Handler;
import android.os.Message;

final class DismissHandler extends Handler {
	final MarketLaunchThread owner;

	DismissHandler(MarketLaunchThread o) {
		owner = o;
	}

	public void handleMessage(Message msg) {
		owner.progressDialog.dismiss();
		owner.progressDialog = null;

		owner.owner = null;
		if (!owner.launched)
			AlertManager.showMarketError();
	}
}
