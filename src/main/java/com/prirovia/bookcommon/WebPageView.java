/*
 * A book page that shows remote web content in a full-size WebView with a return button over it.
 * The constructor creates the WebView, enables JavaScript, shows the loading dialog and attaches
 * PageWebViewClient and PageTouchListener. showPageImage then loads and places the button image.
 * onDraw runs the page-turn animation and loads the URL once the flip and fade have finished.
 * closing is checked by every touch path and by onLayout, and onTurnDone finally destroys the
 * WebView and drops all references.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public final class WebPageView extends PageTurnLayout
{
	public	AlertDialog	 errorDialog;
	WebView				 webView;
	ProgressDialog		 loadingDialog;
	ImageView			 buttonImage;
	int					 buttonWidth;
	int					 buttonHeight;
	PointF				 buttonPosition = new PointF();
	Rect				 buttonBounds   = new Rect();
	PageAnimator		 hotspot		= new PageAnimator();
	/**
	 * Set on the first frame after the turn animation ends, so the URL is only loaded once.
	 */
	boolean				 loaded = false;
	/**
	 * Once set, touches are consumed or ignored and onLayout stops positioning views.
	 */
	boolean				 closing = false;
	
	public WebPageView(Context context) 
	{
		super(context);
		 
		pageType = PageType.PAGETYPE_APPS;
	
		paint = new Paint();
		
		ReaderState.isUsedAlerts = false;
		
	    setBackgroundColor(Color.DKGRAY);
	    
		buttonImage = new ImageView(context);
		 
		webView = new WebView(context); 
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 
                RelativeLayout.LayoutParams.FILL_PARENT);
		 
		this.addView(webView, layoutParams);
 
        webView.getSettings().setJavaScriptEnabled(true);
        
        // Shown from construction until PageWebViewClient.onPageFinished dismisses it.
        loadingDialog = ProgressDialog.show(context, "Storybook Studio", "Loading...");
        webView.setWebViewClient(new PageWebViewClient(this));
        // Touch listener for the return button over the web view
	    webView.setOnTouchListener(new PageTouchListener(this));
	}

	/**
	 * Handles touches that reach the page itself. It consumes them while the page is closing or
	 * animating, and on a press inside the button. A release inside the button sets closing and
	 * asks the BookPager for the previous page; a release elsewhere restores the hotspot image.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{	  
		int	action = event.getAction();
    	
    	if (closing || isIdle || isSliding || isFlipping || isSlideOut)
    		return true;
	    
    	if (action == MotionEvent.ACTION_DOWN)
    	{
    		float x = event.getX(0);
    		float y = event.getY(0);
    		isTouchDown = true;

    		if (x > buttonBounds.left && x < buttonBounds.right && y > buttonBounds.top && y < buttonBounds.bottom) 
    		{
    			hotspot.setActive(true);
    			buttonImage.setImageBitmap(hotspot.activeBitmap);
    			invalidate();
    			return true;
    		}
    	}
    	
    	if (action == MotionEvent.ACTION_UP)
    	{
    		if (isTouchDown)
    		{
    			float x = event.getX(0);  
    			float y = event.getY(0);     
    			isTouchDown = true;
    			
    			if (x > buttonBounds.left && x < buttonBounds.right && y > buttonBounds.top && y < buttonBounds.bottom) 
    			{
    				closing = true;
    				((BookPager)getParent()).changePage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_ALPHA);
    				return true;
    			}
    			hotspot.setActive(false);
    			buttonImage.setImageBitmap(hotspot.getCurrentBitmap());
    		}
    	}
    	
    	return false;
	}
	
	@Override
	final void setupPages()
	{
	}
	
	/**
	 * Puts the return button at (436, 276) on a 480x320 design grid, 44 pixels square, shifted
	 * right by leftMargin scaled to the screen. A leftMargin of 40 on a 960-pixel screen adds 80,
	 * giving a left edge of 516. The image bytes go through PageAnimator.xorBytes before decoding
	 * and are drawn into normalBitmap at the hotspot's rawScale.
	 */
	public final void showPageImage(String path)
	{	 
		 // Button position is given on a 480x320 layout
		 PointF	designSize = new PointF();		 
		 designSize.x = 480.0f;
		 designSize.y = 320.0f;
		 		 
		 // Set location for button to close screen
		 buttonPosition.x = 436.0f;
		 buttonPosition.y = 276.0f; 
		 
		 buttonBounds.left   = (int)((float)ReaderState.leftMargin  * BookPager.screenWidth / designSize.x) + (int) buttonPosition.x;
		 buttonBounds.right  = buttonBounds.left + 44;
		 buttonBounds.top    = (int) buttonPosition.y;
		 buttonBounds.bottom = (int) buttonPosition.y + 44;
		 
		 // Load the return button image
		 hotspot.setTransform(designSize, buttonPosition, buttonBounds);
		 PageAnimator animator = this.hotspot;
		 Context context = this.getContext();
		 animator.assetName = new String(path);
		 try
		 {
			 InputStream stream = context.getAssets().open(animator.assetName);
			 int available = stream.available();
			 byte[] data = new byte[available];
			 stream.read(data, 0, available);
			 stream.close();
			 PageAnimator.xorBytes(data);
			 BitmapFactory.Options options = new BitmapFactory.Options();
			 options.inDither = false;
			 // PNG assets decode as ARGB_8888, except the one named asset; everything else decodes
			 // as RGB_565.
			 if (animator.assetName.indexOf(".png") > 0 && !animator.assetName.equals("images/ombook_startup.png"))
				 options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			 else
				 options.inPreferredConfig = Bitmap.Config.RGB_565;
			 Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, available, options);
			 
			 if (decoded != null)
			 {
				 animator.width = decoded.getWidth();
				 animator.height = decoded.getHeight();
				 
				 // Draw the image scaled into the button bitmap
				 int scaledWidth = (int)(animator.width * animator.rawScale.x);
				 int scaledHeight = (int)(animator.height * animator.rawScale.y);
				 animator.normalBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, decoded.getConfig());
				 animator.normalCanvas = new Canvas(animator.normalBitmap);
				 animator.normalPaint = new Paint();
				 animator.normalPaint.setFilterBitmap(true);
				 animator.normalCanvas.drawBitmap(decoded, null, new Rect(0, 0, scaledWidth, scaledHeight), animator.normalPaint);
				 decoded.recycle();
			 }
		 }
		 catch (IOException e)
		 {
			 // Missing image: carry on without it
		 }
		 hotspot.buttonAction = ButtonAction.BUTTONACTION_RETURN;
		 // The button position and bounds are copied back from the hotspot after its transform.
		 buttonPosition.set(hotspot.position);
		 buttonBounds.set(hotspot.bounds);
		 buttonWidth = buttonBounds.right - buttonBounds.left;
		 buttonHeight = buttonBounds.bottom - buttonBounds.top;
		 
		 // Pins the button to the right edge of the page; a page width of 1024 and a button width
		 // of 66 put its left edge at 958.
		 buttonBounds.left = ReaderState.pageWidth -buttonWidth;
		 buttonBounds.right = buttonBounds.left + buttonWidth; 

		 RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.WRAP_CONTENT, 
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
		  
		 this.addView(buttonImage, buttonLayoutParams);
		 
		 isIdle = false;
	}
	
	@Override
	public final void resetState()
	{
		SoundManager.playScript(ReaderState.titleSound);
	}

    /**
     * Sets closing and removes the WebView from the layout but keeps the reference, so onTurnDone
     * can still destroy it later.
     */
    public final void closePage()
    {
    	if (!closing)
    	{
    		closing = true;
    		
    		if (webView != null)
    			removeView(webView);
    		
    		BookPager pager = (BookPager)getParent();
    		pager.changePage(PageType.PAGETYPE_PREVIOUS, TransitionType.TRANSITION_ALPHA);
    	}	       	
    } 
    
	/**
	 * Clears the WebView's cache and history and destroys it, then drops every view and bitmap
	 * reference. The page cannot be shown again after this.
	 */
	@Override
	public final void onTurnDone()
	{
		if (webView != null)
		{
			webView.clearCache(true);
			webView.clearHistory();
			webView.destroy();
		}
		
		webView       = null;
		hotspot.release();
		hotspot		  = null;
		buttonImage   = null;
		loadingDialog = null;
		buttonPosition = null;
		buttonBounds   = null;
        paint 		   = null;
	}
   	
	@Override
	protected final void onDraw(Canvas canvas) 
	{	
    	// Runs only while ReaderState.isReady is false, and calls invalidate each time so frames
    	// keep coming.
    	if (!ReaderState.isReady)
    	{
    		long timeDelta = computeDelta();
 
    		drawFlip(canvas, timeDelta);
    		
    		drawSlideAnimation(canvas, timeDelta);
    		
    		advanceFade(timeDelta);
    		
    		if (!isFlipping && !isFading && !loaded)
    		{
    			loaded = true;
    			
    			// The query carries the app id, the full width including both margins, the height,
    			// the dpi, the locale, and the Android id hashed with AlertManager.sha1Of.
    			String pageUrl = String.format("https://www.storybook-studio.example/android/webview.php?p=%s&w=%d&h=%d&dpi=%d&st=%s&do=%s",
    							                   ReaderState.appId,
    							                   (BookPager.screenWidth + ReaderState.leftMargin + ReaderState.rightMargin),
    							                   BookPager.screenHeight,
    							                   ReaderState.densityDpi,
    							                   ReaderState.localeCode,
    							                   AlertManager.sha1Of(AlertManager.getAndroidId()));
    			
    			webView.loadUrl(pageUrl);
    		}
    		
    		invalidate();
    	}
	}
    
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Skipped once closing, because onTurnDone nulls the views and bounds used here.
		if (!closing)
		{
			if (webView != null)
			{
				int preferredWidth   = webView.getMeasuredWidth();
				int preferredHeight  = webView.getMeasuredHeight();
				// The WebView is placed at the origin at its measured size, and the button at
				// buttonBounds.left and buttonPosition.y.
				webView.layout(0, 0, preferredWidth, preferredHeight);
			}
			
            buttonImage.setImageBitmap(hotspot.getCurrentBitmap());
	    	int horzOffset = buttonBounds.left;
	    	buttonImage.layout(horzOffset, (int) buttonPosition.y, buttonWidth + horzOffset, (int) (buttonPosition.y + buttonHeight));
		}
	}
}
