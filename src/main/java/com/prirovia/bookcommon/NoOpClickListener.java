/*
 * Dialog button listener that does nothing, because the dialog dismisses itself on press.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final BitmapLoader owner;

	NoOpClickListener(BitmapLoader b) {
		owner = b;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
