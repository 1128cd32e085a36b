/*
 * Handles the website dialog's OPEN button: parses page.linkUrl, plays control sound 2, starts a
 * view intent for it, then clears button highlights.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenWebsiteClickListener implements DialogInterface.OnClickListener
{
	final BookPageView page;
	
	OpenWebsiteClickListener(BookPageView view)
	{
		page = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
        Uri destURI = Uri.parse(page.linkUrl);

        if (destURI != null)
        {
            BookPager.playControlSound(2);

            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, destURI);
            page.getContext().startActivity(launchBrowser);
        }
        
        // Runs whether or not a browser was started.
        page.resetButtons();
	}	// end onClick
}		// end OpenWebsiteClickListener
