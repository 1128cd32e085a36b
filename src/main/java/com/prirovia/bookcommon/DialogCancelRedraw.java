package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class DialogCancelRedraw implements DialogInterface.OnCancelListener {
    final ButtonOverlayView owner;

    DialogCancelRedraw(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.isIdle = false;
        owner.deselectAll();
    }
}
