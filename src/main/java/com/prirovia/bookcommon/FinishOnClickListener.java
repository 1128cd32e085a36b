/*
 * Dialog button handler that calls finish on the LicenseCheckActivity, whichever button is
 * pressed.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final LicenseCheckActivity owner;
    FinishOnClickListener(LicenseCheckActivity activity) {
        owner = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.finish();
    }
}
