/*
 * Finishes the LicenseCheckActivity on any key event that reaches the dialog, and returns true so
 * the dialog does no handling of that key itself.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FinishOnKeyListener implements DialogInterface.OnKeyListener {
    final LicenseCheckActivity owner;
    FinishOnKeyListener(LicenseCheckActivity activity) {
        owner = activity;
    }

    @Override
    public final boolean onKey(DialogInterface i, int j, KeyEvent ke) {
        owner.finish();
        return true;
    }
}
