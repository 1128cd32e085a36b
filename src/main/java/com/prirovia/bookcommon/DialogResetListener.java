/*
 * Dialog button handler that copies BookPager.defaultMode into the view's resetMode and clears
 * isIdle and isLoaded, whichever button index was clicked.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class DialogResetListener implements DialogInterface.OnClickListener {
    final StoryPageView owner;

    DialogResetListener(StoryPageView view) {
        owner = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.resetMode = BookPager.defaultMode;
        owner.isIdle = false;
        owner.isLoaded = false;
    }
}
