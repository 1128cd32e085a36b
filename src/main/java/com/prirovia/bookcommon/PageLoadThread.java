package com.prirovia.bookcommon;

final class PageLoadThread extends Thread {
	final AlertManager owner;
	String path;
	boolean forceReload;

	PageLoadThread(AlertManager m) {
		owner = m;
	}

	public void run() {
		if (!owner.reviewDone) {
			owner.reviewDone = true;

			ReaderState.isCoverVisible = owner.fetchAlerts(path, forceReload);

			owner.reviewDone = false;
		}
	}
}
