/*
 * Dialog button handler that calls resetButtons on the owning BookPageView when any button of the
 * dialog is clicked.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ConfirmDialogClick implements DialogInterface.OnClickListener {
    final BookPageView owner;

    ConfirmDialogClick(BookPageView view) {
        owner = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.resetButtons();
    }
}
