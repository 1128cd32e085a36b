/*
 * Cancel handler for a StoryPageView dialog: cancelling clears the view's isIdle and isLoaded
 * flags and leaves everything else as it is.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final StoryPageView owner;

    DialogCancelListener(StoryPageView view) {
        owner = view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.isIdle = false;
        owner.isLoaded = false;
    }
}
