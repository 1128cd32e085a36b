/*
 * Dialog button handler that ends the app at once by killing its own process, whichever button was
 * pressed.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class KillProcessListener implements DialogInterface.OnClickListener {
    final StoryPageView owner;

    KillProcessListener(StoryPageView view) {
        owner = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
