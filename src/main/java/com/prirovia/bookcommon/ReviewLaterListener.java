package com.prirovia.bookcommon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ReviewLaterListener implements DialogInterface.OnClickListener {
    final AlertManager dialog;

    ReviewLaterListener(AlertManager d) {
        dialog = d;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs2 = ReaderState.appContext.getSharedPreferences("BookData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs2.edit();

        // Stores 2 under Review_wait_days in BookData; commit writes synchronously before onClick
        // returns.
        editPrefs.putLong("Review_wait_days", 2);
        editPrefs.commit();
    }
}
