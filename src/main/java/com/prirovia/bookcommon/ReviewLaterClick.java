/*
 * Review-prompt button handler that stores App_review as false in the private "BookData"
 * preferences, then calls AlertManager.openLink with ReaderState.appId and 2.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class ReviewLaterClick implements DialogInterface.OnClickListener {
    final AlertManager owner;

    ReviewLaterClick(AlertManager alertManager) {
        owner = alertManager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        SharedPreferences prefs = ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("App_review", false);
        // commit() writes synchronously, so the flag is already stored when openLink runs.
        editor.commit();
        AlertManager.openLink(ReaderState.appId, 2L);
    }
}
