/*
 * Runs when the dialog is cancelled rather than answered by a button: it clears the overlay's
 * isIdle flag, then calls deselectAll.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class DialogCancelReset implements DialogInterface.OnCancelListener {
    final ButtonOverlayView owner;

    DialogCancelReset(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.isIdle = false;
        owner.deselectAll();
    }
}
