/*
 * Dialog button handler that clears the overlay's isIdle flag, whichever button of the dialog was
 * pressed.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ClearFlagOnClick implements DialogInterface.OnClickListener {
    final ButtonOverlayView owner;

    ClearFlagOnClick(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        owner.isIdle = false;
    }
}
