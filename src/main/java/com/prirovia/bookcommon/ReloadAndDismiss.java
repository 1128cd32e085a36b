/*
 * Dialog button handler that stops sound, asks the parent BookPager to navigate(true, false) and
 * dismisses resumeDialog.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ReloadAndDismiss implements DialogInterface.OnClickListener {
    final ButtonOverlayView owner;

    ReloadAndDismiss(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        // openingBook is set before navigating and is not reset here, so later clicks do nothing.
        if (!owner.openingBook) {
            owner.openingBook = true;
            SoundManager.stopPlaying();
            BookPager parent = (BookPager) owner.getParent();
            parent.navigate(true, false);
            owner.resumeDialog.dismiss();
        }
    }
}
