/*
 * Dialog button handler that calls retryCheck on the LicenseCheckActivity, whichever button is
 * pressed.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class RetryOnClickListener implements DialogInterface.OnClickListener {
    final LicenseCheckActivity owner;
    RetryOnClickListener(LicenseCheckActivity activity) {
        owner = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.retryCheck();
    }
}
