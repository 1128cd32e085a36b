/*
 * Dialog button handler that sends the owning StoryPageView's parent BookPager back to the title
 * and clears the view's isIdle flag.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {
    final StoryPageView owner;

    DialogConfirmListener(StoryPageView view) {
        owner = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dragging acts as a latch: it is set here and never cleared, so repeated clicks make only
        // one returnToTitle call.
        if (!owner.dragging) {
            owner.dragging = true;
            // The view's parent must be a BookPager, or the cast throws ClassCastException.
            BookPager bpager = (BookPager)owner.getParent();
            bpager.returnToTitle(true, false, false, false);
            owner.isIdle = false;
        }
    }
}
