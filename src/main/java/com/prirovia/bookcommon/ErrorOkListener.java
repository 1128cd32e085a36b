/*
 * The error dialog's OK button does the same as a cancel: it marks the page closing, removes and
 * drops the WebView, and asks the BookPager for the previous page with an alpha transition.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ErrorOkListener implements DialogInterface.OnClickListener
{
    final PageWebViewClient client;

	ErrorOkListener(PageWebViewClient owner)
	{
		client = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		client.page.closing = true;
		if (client.page.webView != null)
			client.page.removeView(client.page.webView);
		client.page.webView = null;

		BookPager pager = (BookPager)client.page.getParent();
		pager.changePage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_ALPHA);        			
	}
}
