/*
 * When the error dialog is cancelled, marks the page as closing, removes and drops its WebView,
 * and moves back to the previous page with an alpha transition.
 */
package com.prirovia.bookcommon;

import android.content.DialogInterface;

final class ErrorCancelListener implements DialogInterface.OnCancelListener
{
	final PageWebViewClient client;
	
	ErrorCancelListener(PageWebViewClient owner)
	{
		client = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		client.page.closing = true;
		if (client.page.webView != null)
			client.page.removeView(client.page.webView);
		client.page.webView = null;

		// The page's parent must be a BookPager, otherwise the cast throws.
		BookPager pager = (BookPager)client.page.getParent();
		pager.changePage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_ALPHA);        			
	}
}
