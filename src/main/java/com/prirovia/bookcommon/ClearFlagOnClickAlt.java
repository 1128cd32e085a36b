package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ClearFlagOnClickAlt implements DialogInterface.OnClickListener {
    final ButtonOverlayView owner;

    ClearFlagOnClickAlt(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        owner.isIdle = false;
    }
}
