/*
 * Like ReadModeResetOnClick, it sets READMODE_READMYSELF in both BookPager.readMode and
 * ReaderState.pageTurner and clears isIdle.
 */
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
        // The overlay's buttons are deactivated only when ReaderState.hasKeyNavigation is false;
        // otherwise they keep their current state.
        if (!ReaderState.hasKeyNavigation) {
            for (int i = 0; i < owner.buttons.size(); i++) {
                PageAnimator btn = (PageAnimator) owner.buttons.get(i);
                btn.setActive(false);
            }
        }
        owner.isIdle = false;
    }
}
