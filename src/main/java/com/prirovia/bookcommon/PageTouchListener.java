/*
 * Watches touches on the WebView for the return button drawn over it. It always returns false, so
 * the WebView still receives every event. Touches are ignored while the page is closing, idle,
 * sliding, flipping or sliding out.
 */
package com.prirovia.bookcommon;

import android.view.MotionEvent;
import android.view.View;

final class PageTouchListener implements View.OnTouchListener
{
	final WebPageView page;
	
	PageTouchListener(WebPageView parent)
	{
		page = parent;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
    	if (page.closing || page.isIdle || page.isSliding || page.isFlipping || page.isSlideOut)
    		return false;
    	
		int	action = event.getAction();

    	if (action == MotionEvent.ACTION_DOWN)
    	{
    		float x = event.getX(0);
    		float y = event.getY(0);
    		page.isTouchDown = true;

    		// The bounds test uses strict inequalities, so touches exactly on the button's edge
    		// count as outside.
    		if (x > page.buttonBounds.left && x < page.buttonBounds.right && y > page.buttonBounds.top && y < page.buttonBounds.bottom) 
    		{
    			page.hotspot.setActive(true);
    			page.buttonImage.setImageBitmap(page.hotspot.activeBitmap);
   				return false;
    		}
    	}
    	
    	if (action == MotionEvent.ACTION_UP)
    	{
    		if (page.isTouchDown)
    		{
    			float x = event.getX(0);  
    			float y = event.getY(0);     
    			page.isTouchDown = true;
    			
    			// A release inside the button closes the page and drops the WebView. The closing
    			// check stops a second close once one has started.
    			if (!page.closing && x > page.buttonBounds.left && x < page.buttonBounds.right && y > page.buttonBounds.top && y < page.buttonBounds.bottom) 
    			{
    				page.closing = true;
   					if (page.webView != null)
   						page.removeView(page.webView);
   					page.webView = null;
    				((BookPager)page.getParent()).changePage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_ALPHA);
    			}
    			else
    			{
    				// A release outside the button puts back the hotspot's current image.
    				page.hotspot.setActive(false);
    				page.buttonImage.setImageBitmap(page.hotspot.getCurrentBitmap());
    			}
    		}
    	}
    	
    	return false;
	}
}
