package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ReadModeResetOnClickAlt implements DialogInterface.OnClickListener {
    final ButtonOverlayView owner;

    ReadModeResetOnClickAlt(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READMYSELF;
        if (!ReaderState.hasKeyNavigation) {
            int i = 0;
            while (i < owner.buttons.size()) {
                PageAnimator button1 = (PageAnimator) owner.buttons.get(i);
                button1.setActive(false);
                i = i + 1;
            }
        }
        owner.isIdle = false;
    }
}
