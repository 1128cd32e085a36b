/*
 * Runs the owner's fetchAlerts off the calling thread and stores the result in
 * ReaderState.isAlertPending. It is skipped while alertFetchRunning is set.
 */
package com.prirovia.bookcommon;

final class PageLoadThread extends Thread {
	final AlertManager owner;
	String path;
	boolean forceReload;

	PageLoadThread(AlertManager m) {
		owner = m;
	}

	public void run() {
		if (!owner.alertFetchRunning) {
			owner.alertFetchRunning = true;

			ReaderState.isAlertPending = owner.fetchAlerts(path, forceReload);

			owner.alertFetchRunning = false;
		}
	}
}
