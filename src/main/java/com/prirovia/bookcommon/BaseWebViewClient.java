/*
 * Keeps navigation inside the WebView by loading every requested URL in the same view and
 * returning true, so the system never handles the link.
 */
package com.prirovia.bookcommon;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient
{
	final WebPageView parentPage;
	
	public BaseWebViewClient(WebPageView parent)
	{
		super();
		parentPage = parent;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		view.loadUrl(url);
		return true;
	}
}
