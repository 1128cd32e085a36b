package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final BookPageView2 owner;

    DialogCancelListener(BookPageView2 view) {
        owner = view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.isIdle = false;
        owner.isLoaded = false;
    }
}
