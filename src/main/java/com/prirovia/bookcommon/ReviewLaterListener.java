/*
 * Dialog button handler for AlertManager that stores Review_wait_days as 2 in the private BookData
 * preferences, the same file ScoreTracker saves to.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ReviewLaterListener implements DialogInterface.OnClickListener {
    final AlertManager owner;

    ReviewLaterListener(AlertManager d) {
        owner = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = ReaderState.appContext.getSharedPreferences("BookData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("Review_wait_days", 2);
        // commit writes synchronously on the calling thread, which for a dialog click is the UI
        // thread; its boolean result is not checked.
        editor.commit();
    }
}
