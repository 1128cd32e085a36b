/*
 * WebView callbacks for WebPageView. They dismiss the loading dialog when a page finishes, turn a
 * load error into a dialog whose OK and cancel both leave the page, and route each link by its
 * scheme.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.webkit.WebView;

final class PageWebViewClient extends BaseWebViewClient
{
	final WebPageView page;
	
	PageWebViewClient(WebPageView parent)
	{
		super(parent);
		page = parent;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// Turn off the Loading Dialog
		if (page.loadingDialog.isShowing())
			page.loadingDialog.dismiss();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// The closing flag lets only the first error show a dialog, and suppresses errors once
		// closing has begun.
		if (!page.closing)
		{
			page.closing = true;
			
			page.errorDialog = new AlertDialog.Builder(ReaderState.appContext).create();
			page.errorDialog.setTitle("Error");
			page.errorDialog.setMessage(description);
			page.errorDialog.setOnCancelListener(new ErrorCancelListener(this));
			page.errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new ErrorOkListener(this));
			page.errorDialog.show();
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Only URLs that contain "http:" load in place, under a fresh loading dialog. All others,
		// https URLs included, go to AlertManager.openLink with the build version parsed as a
		// long.
		if (url.indexOf("http:") >= 0)
		{
			page.loadingDialog = ProgressDialog.show(ReaderState.appContext, "Storybook Studio", "Loading...");
			page.webView.loadUrl(url);
		}
		else
			AlertManager.openLink(url, Long.parseLong(ReaderState.buildVersion));
		
		return true;
	}
}
