/*
 * Dialog button handler that sets both BookPager.readMode and ReaderState.pageTurner to
 * READMODE_READMYSELF, calls setActive(false) on every PageAnimator in the overlay's buttons list,
 * then clears isIdle.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ReadModeResetOnClick implements DialogInterface.OnClickListener {
    final ButtonOverlayView owner;

    ReadModeResetOnClick(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READMYSELF;
        for (int i = 0; i < owner.buttons.size(); i++) {
            PageAnimator btn = (PageAnimator) owner.buttons.get(i);
            btn.setActive(false);
        }
        owner.isIdle = false;
    }
}
