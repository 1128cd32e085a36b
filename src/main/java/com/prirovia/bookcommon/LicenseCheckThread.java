/*
 * Thread whose run calls owner.startLicenseCheck, so the check runs off the thread that starts it.
 */
package com.prirovia.bookcommon;

final class LicenseCheckThread extends Thread {
    final LicenseCheckActivity owner;

    LicenseCheckThread(LicenseCheckActivity activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.startLicenseCheck();
    }
}
