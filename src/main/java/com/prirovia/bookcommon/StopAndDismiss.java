/*
 * Same steps as ReloadAndDismiss, with openingBook blocking repeat clicks, but it first calls
 * deselectAll on BookPager.titleView when that view exists.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class StopAndDismiss implements DialogInterface.OnClickListener {
    final ButtonOverlayView owner;

    StopAndDismiss(ButtonOverlayView overlay) {
        owner = overlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        if (!owner.openingBook) {
            owner.openingBook = true;
            // titleView is a static that may be null, so it is checked before use.
            if (BookPager.titleView != null) {
                BookPager.titleView.deselectAll();
            }
            SoundManager.stopPlaying();
            BookPager parent = (BookPager) owner.getParent();
            parent.navigate(true, false);
            owner.resumeDialog.dismiss();
        }
    }
}
