/*
 * Draws one page bitmap under a matrix rebuilt every frame, and animates page changes: a clipped,
 * squashed turn that onDraw drives, plus slide, fade and 3D flip steps, each advanced by a call
 * that takes a millisecond delta. Each animation is armed by a start or begin method that zeroes
 * its clock, stamps lastDrawTime and creates the interpolator it reads. In a slide or fade the
 * forward page copies elapsedTime from its linkedView, and only the forward page reports the end.
 * Completion is reported through casts of getParent() to BookPager, so any other parent throws
 * ClassCastException.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public abstract class PageTurnLayout extends LinearLayout {
	
	static Context appContext;
	public PageType pageType;
	protected PageRenderer bookState = null;
    protected TransitionSource transitionSource;        
    SnowField snowField;
    
    PageTurnLayout previousView;
    PageTurnLayout nextView;
    public PageTurnLayout overlayView = null;

	protected boolean isTouchDown;
	boolean isLocked = false;
	
    protected boolean isTurning = false;
    /**
     * Milliseconds that drawSlide adds while isSliding is set; dividing by
     * ReaderState.fadeDuration gives the turn fraction.
     */
    public float turnProgress = 0.0f;
    protected boolean isSliding = false;      
    protected boolean isClipping;
    protected boolean isFinished = false;
    
    protected float angleOffset;
    /**
     * Horizontal squash that applyPageMatrix uses; clipTurnPage recomputes it every frame.
     */
    protected float scaleX = 1.0f;
    protected float alphaFactor;
	protected int offsetX = 0;
    
    protected long startTime;
    protected long lastUpdate;
    /**
     * Every start method, linkToView and requestRedraw set this to now, so the first delta
     * afterwards is near zero instead of the idle time.
     */
    protected long lastDrawTime;
    
    protected boolean isBackward;
    boolean isSecondPhase;
    /**
     * Milliseconds into the running slide or fade; public so a forward page can copy it from its
     * linkedView.
     */
    public float elapsedTime;
    private DecelerateInterpolator decelerateInterpolator;
    private AccelerateInterpolator accelerateInterpolator;
    boolean isFading = false;
    /**
     * A forward page needs this set before advanceFade or drawSlideAnimation runs, because both
     * read its elapsedTime and clear its flag.
     */
    public PageTurnLayout linkedView;    
    boolean isBackTurn = false;
    boolean isPendingTurn = false;
    boolean isLinked = false;
    boolean isCancelled = false;
    /**
     * While this is set, computeDelta returns 0, which freezes every animation that adds the
     * delta.
     */
    boolean isPaused = false;
    boolean isRedrawRequested = false;
    boolean isIdle = true;
    
    protected boolean isFlipping = false;
    protected boolean isCurl;
    protected Matrix pageMatrix;
    public Matrix flipMatrix;
    boolean isLeftward;
    protected float flipElapsed;
    protected Camera camera;
    Matrix baseMatrix;
    protected float pageGap;
    protected PointF touchOffset;	  
    
    int bitmapWidth;
    protected int pageWidth;
    protected int pageHeight;
    
    protected boolean isSlideOut = false;
    public Matrix slideMatrix;
    protected boolean isRightward;
    
	protected Rect clipRect;
	
    protected PointF swipeHintPosition;
    protected PointF endPoint;
    
	protected Bitmap cachedBitmap;
	protected Bitmap pageBitmap;
	protected Bitmap nextBitmap;
	protected Bitmap flipBitmap;
	protected Bitmap turnBitmap;

    protected Paint paint;
    protected PointF touchPoint;
    protected Matrix tempMatrix;
	protected Bitmap swipeHintImage;

	public PageTurnLayout(Context context) {
		super(context);
		this.setWillNotDraw(false); 
		cachedBitmap = null;
		pageMatrix = new Matrix();
	    flipMatrix = new Matrix();
	    baseMatrix = new Matrix();
	    slideMatrix = new Matrix();
		alphaFactor = 1.0f;
		// Geometry and the turn bitmap are copied from BookPager statics once, here, so later
		// changes to those statics do not reach this view.
		pageGap = BookPager.pageOffsetX;
		pageWidth = BookPager.pageWidth;
		pageHeight = BookPager.pageHeight;
		bitmapWidth = pageWidth;
		touchOffset = new PointF(0, 0);
		turnBitmap = BookPager.pageTurnBitmap;
		paint = new Paint();
		tempMatrix = new Matrix();
	}
	
	abstract void setupPages();
	abstract void resetState();
	abstract void onTurnDone();
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {	
		
	}
	
    /**
     * Drops the references to the matrices, camera, interpolators, paint and cachedBitmap; after
     * that, onDraw and the animation methods would dereference nulls. pageBitmap and the other
     * bitmaps stay set.
     */
    public final void releaseResources() {
    	
        touchOffset = null;
        flipMatrix = null;
        slideMatrix = null;
        pageMatrix = null;
        cachedBitmap = null;
        camera = null;  
        decelerateInterpolator = null;
        accelerateInterpolator = null;
        paint = null;
        tempMatrix = null;
    }	
	
    public final void setTransitionSource(TransitionSource transitionSource) {
        this.transitionSource = transitionSource;
    }	
    
    /**
     * Fade step: alphaFactor goes from 0 to 1 on the forward page and from 1 to 0 on the backward
     * page over ReaderState.zoomDuration ms. Needs startFade first, which creates the
     * interpolator, and a linkedView on the forward page.
     */
    protected final void advanceFade(long delta) {
    	 
        if (isFading) {
        	
        	// The forward page follows the timing of its linked page
        	if (!isBackward)
        		elapsedTime = linkedView.elapsedTime;
        		        	
        	// With zoomDuration 400 and elapsedTime 200, fraction is 0.5, and the decelerate curve
        	// 1 - (1 - t)² gives alpha 0.75 going forward and 0.25 going backward.
        	float fraction = elapsedTime / ReaderState.zoomDuration;
        	
        	if (fraction > 1.0f) {
        		
        		fraction = 1.0f;
        	}
        	
            float interpolatedTime = decelerateInterpolator.getInterpolation(fraction);
            
            if (interpolatedTime > 1.0f) {
            	
                interpolatedTime = 1.0f;
            }
        	
            if (isBackward) {
            
            	alphaFactor = 1.0f - interpolatedTime;
            }
            else
            	
                alphaFactor = interpolatedTime;

            // Only the forward page ends the fade, for both pages. Its own increment is
            // overwritten on the next frame by the copy from linkedView, so the backward page's
            // count drives both.
            if (elapsedTime > ReaderState.zoomDuration && !isBackward) {
            	
                isFading = false;                
                linkedView.isFading = false;
                
                ((BookPager) getParent()).onFadeFinished();
            }
            else {
            	
                elapsedTime += delta;
            }
        	
        }
    }    
    
    /**
     * Makes view this page's previous view and this page view's next. If a renderer is attached,
     * it zeroes the renderer's elapsed counters and sets autoAnimate and animStarted.
     */
    public final void linkToView(PageTurnLayout view) {
    	
        isLinked = true;
       
        previousView = view;
        view.nextView = this;
        
        if (bookState != null) {        
        	bookState.autoAnimate = true;
        	bookState.elapsedMs = 0;
        	bookState.elapsedTime = 0;
        	bookState.animStarted = true;
        }
        
        this.lastDrawTime = this.lastUpdate = System.currentTimeMillis();
    }    
	
	protected final void startSlide(boolean isBackward, boolean isSecondPhase) {
		
        this.isBackward = isBackward;
        this.isSecondPhase = isSecondPhase;
        elapsedTime = 0;    
        isSlideOut = true;
        lastDrawTime = lastUpdate = System.currentTimeMillis();
        decelerateInterpolator = new DecelerateInterpolator();
	}
	
	/**
	 * Arms drawFlip. Only the interpolator that matches isCurl is created, and drawFlip reads only
	 * that one.
	 */
	protected final void startFlip(boolean isCurl, boolean isLeftward) {
		
        angleOffset = 0;
        this.isCurl = isCurl;
        this.isLeftward = isLeftward;
        camera = new android.graphics.Camera();
        
        flipElapsed = 0;
        isFlipping = true;
        
        lastDrawTime = lastUpdate = System.currentTimeMillis();       
        if (!isCurl)
            decelerateInterpolator = new DecelerateInterpolator();
        else
            accelerateInterpolator = new AccelerateInterpolator();
		
	}	
	
	protected final void startFade(boolean isBackward) {
		
        this.isBackward = isBackward;
        this.isSecondPhase = true;
        elapsedTime = 0;    
        isFading = true;
        
        lastDrawTime = lastUpdate = System.currentTimeMillis();
        decelerateInterpolator = new DecelerateInterpolator();
	}	
	
	/**
	 * Keeps the canvas scale and skew but replaces the translation with x = pageOffsetX and y =
	 * ReaderState.pageOffsetY.
	 */
	protected final void applyPageMatrix(Canvas canvas) {
		
        tempMatrix.set(canvas.getMatrix());
        float[] m = new float[9];
        tempMatrix.getValues(m);

		// Replace the canvas translation with the page origin
		m[Matrix.MTRANS_X] = BookPager.pageOffsetX;
        m[Matrix.MTRANS_Y] = ReaderState.pageOffsetY;
        
        tempMatrix.setValues(m); 
        
        baseMatrix.set(tempMatrix);
        // A preScale without a pivot squeezes about page x = 0, so the page's left edge stays at
        // pageOffsetX.
        tempMatrix.preScale(scaleX, 1.0f);
        
        // pageMatrix becomes the same object as tempMatrix, so drawSlide's later preScale changes
        // both. The scaling does not compound across frames, because the next call sets tempMatrix
        // afresh.
        pageMatrix = tempMatrix;
        canvas.setMatrix(pageMatrix);       
        
	}
	
	/**
	 * Replaces the canvas matrix with a pure x translation, which drops pageOffsetY and scaleX.
	 * Returns true while the slide runs, and false when no slide is armed or on the forward page's
	 * final frame.
	 */
	protected final boolean drawSlideAnimation(Canvas canvas, long delta) {
		
        if (!this.isSlideOut)
            return false;
        
        if (!isBackward)
        	elapsedTime = linkedView.elapsedTime;                	
        
        float fraction = elapsedTime / ReaderState.zoomDuration;            
    	
    	if (fraction > 1.0f) {
    		
    		fraction = 1.0f;
    	}    	
    	
        float interpolatedTime = decelerateInterpolator.getInterpolation(fraction);        
        
        if (interpolatedTime > 1.0f) {        	
        	
            interpolatedTime = 1.0f;
        }
        
        float offset;
        
        // With pageGap 0 and bitmapWidth 720: backward second phase goes 0 to -720, backward 0 to
        // 720, forward first phase -720 to 0, and forward second phase 720 to 0 (360 at
        // interpolatedTime 0.5).
        if (isBackward && isSecondPhase)         
            offset = pageGap + (bitmapWidth * -1) * interpolatedTime;        
        else if (isBackward)            
            offset = pageGap + bitmapWidth * interpolatedTime;
        else if (!isBackward && !isSecondPhase)            
            offset = pageGap + (bitmapWidth * -1) * (1.0f - interpolatedTime);
        else        
            offset = pageGap + bitmapWidth * (1.0f - interpolatedTime);

       Matrix matrix = new Matrix();        
        
        matrix.preTranslate(offset, 0.0f);
        
        canvas.setMatrix(matrix);
        
        slideMatrix = matrix;
        
        // As in advanceFade, only the forward page ends the slide for both pages, and it returns
        // false on that frame.
        if (elapsedTime > ReaderState.zoomDuration && !isBackward) {
        	
            isSlideOut = false;
            
            
                linkedView.isSlideOut = false;                        
            
            ((BookPager) getParent()).onSlideFinished();
            
            return false;
        }
        else
        	
            elapsedTime += delta;
        
        return true;
	}
	
	/**
	 * During a clipping turn, draws turnBitmap beside the clip edge under a horizontally scaled
	 * pageMatrix. Returns isFinished as it stood before this frame's completion handling.
	 */
	protected final boolean drawSlide(Canvas canvas, float delta) {
		
        if (isClipping) {
        	
            // Shifts left by 213 pixels per 720 of pageWidth: with pageWidth 720 and a clip edge
            // at 360, the bitmap is drawn at x = 147.
            offsetX = (int) (offsetX - (pageWidth / 720.0f * 213.0f));
            
            // REPLACE drops the clip that clipTurnPage set, so the turn bitmap may draw over the
            // whole page.
            canvas.clipRect(new Rect(0, 0, pageWidth, pageHeight), Region.Op.REPLACE);
            
            if (isRightward) {
            	
            	// Rightward, the scale grows from 0.05 to 1 (0.525 halfway); leftward it shrinks
            	// from 1 to a floor of 0.01 (0.5 halfway). Both pivot on the clip edge, because
            	// the pivot adds back the shift above.
            	float scale = 0.05f + 0.95f * (turnProgress / ReaderState.fadeDuration);                
                
            	scale = scale > 1.0f ? 1.0f : scale;
            	
            	pageMatrix.preScale(scale, 1.0f, offsetX + pageWidth / 720.0f * 213.0f, 0);
            	
            } else {
            	
                float scale = 1.0f - turnProgress / ReaderState.fadeDuration * 1.0f; 
                
            	scale = scale < 0.01f ? 0.01f : scale;
            	
                pageMatrix.preScale(scale, 1.0f, offsetX + pageWidth / 720.0f * 213.0f, 0);
            }
            
            canvas.setMatrix(pageMatrix); 
            
            canvas.drawBitmap(turnBitmap, offsetX, 0, paint);
            
        } else {
        	
            canvas.setMatrix(pageMatrix);
        }
        
        if (isSliding) {
        	
        	turnProgress += delta;
        }
        
        boolean isDone = isFinished;
        
        // onTurnFinished fires only once, because isClipping is cleared right after it; a finish
        // without clipping returns true with no callback.
        if (isFinished && isClipping) {
        	
        	((BookPager)getParent()).onTurnFinished();
        	
            isClipping = false;
        }
        
        return isDone;
    }
	
	/**
	 * A curl turns the page away, 0 to 90 degrees leftward or 360 to 270 otherwise, and reports
	 * onFlipHalfFinished. A plain flip brings it back from edge-on, 90 to 0 rightward or 270 to
	 * 360 leftward, and reports onFlipFinished.
	 */
	protected final void drawFlip(Canvas canvas, long delta) {
		
        float angle;
        float fraction;
        
        if (isFlipping) {
        	
            fraction = flipElapsed / ReaderState.slideDuration;
            
            if (fraction > 1.0f)         	
                fraction = 1.0f;  
            
            float interpolatedTime;
            
            if (!isCurl)
                interpolatedTime = decelerateInterpolator.getInterpolation(fraction);            		
            else
                interpolatedTime = accelerateInterpolator.getInterpolation(fraction);            	 
            
            if (isCurl && isLeftward)             
                angle = 0.0f + 90.0f * interpolatedTime;                          
            else if (isCurl)            
                angle = 360.0f - 90.0f * interpolatedTime;                
            else if (!isCurl && !isLeftward)            
                angle = 90.0f * (1.0f - interpolatedTime);    
            else           
                angle = 270.0f + 90.0f * interpolatedTime;           
            
            camera = new android.graphics.Camera();
           
            android.graphics.Matrix matrix = new android.graphics.Matrix();  
            
            // Rotate the page around the Y axis through its centre
            camera.rotateY(angle);
            
            camera.getMatrix(matrix);    
            
            matrix.preTranslate(-((float) pageWidth) / 2 - pageGap, -((float) pageHeight) / 2);            
            
            matrix.postTranslate((float) pageWidth / 2 + pageGap, (float) pageHeight / 2);
            
            if (isCurl) {   
            	
                
                // Height scale: a curl goes from 1 to about 0.75, since sin(1.57) is close to 1,
                // and a plain flip goes from 0.75 back to about 1.
                fraction = 1.0f - (float) Math.sin(interpolatedTime * 1.57f) * 0.25f;
           
                matrix.postScale(1.0f, fraction,(float) pageWidth / 2 + pageGap, (float) pageHeight / 2);
            	
            } else {        
            	
            	fraction = (float) Math.sin(interpolatedTime * 1.57f) * 0.25f + 0.75f;
            	matrix.postScale(1.0f, fraction,(float) pageWidth / 2 + pageGap, (float) pageHeight / 2);            	
            }
        
            flipMatrix.set(matrix);
            
            matrix.setConcat(pageMatrix, matrix);
            
            canvas.setMatrix(matrix);          
            
            // Checked before this frame's delta is added, and clearing isFlipping makes the
            // callback run once. A plain flip returns early and skips the final increment.
            if (flipElapsed > ReaderState.slideDuration) {     	          	
            	
                isFlipping = false;  
                
                if (!isCurl) {
                	
	                ((BookPager)getParent()).onFlipFinished();
	                
	                return;
	                
                } else {
                	
                	((BookPager)getParent()).onFlipHalfFinished(isLeftward);                	
                }
            }
            
            flipElapsed += delta;
        }
	}	
	
	/**
	 * Tiles the side bitmaps with the unscaled baseMatrix. For example, displayHeight 1000 and bitmap
	 * height 256 give ceil(3.9) = 4 tiles.
	 */
	final void drawRepeatedBackground(Canvas canvas) {
		
		// paint is shared with the page drawing in onDraw, so its alpha is reset to opaque first.
		paint.setAlpha(255);
		
		canvas.setMatrix(baseMatrix);
		
		// Tile the side bitmaps down both edges of the page
		int repeat = (int) Math.ceil(ReaderState.displayHeight / (float) ReaderState.leftBitmap.getHeight());
		
		for (int i = 0; i < repeat; i++) {
		
			// Left tiles end at page x = 0 and right tiles start at pageWidth; the tile count
			// comes from leftBitmap's height alone.
			canvas.drawBitmap(ReaderState.leftBitmap, -ReaderState.leftBitmap.getWidth(), ReaderState.leftBitmap.getHeight() * i, paint);
			canvas.drawBitmap(ReaderState.rightBitmap, BookPager.pageWidth, ReaderState.rightBitmap.getHeight() * i, paint);
		}		
	}	
	
    /**
     * Applies the page matrix before clipTurnPage recomputes scaleX, so each frame is squashed by
     * the previous frame's scaleX. Only an unfinished sliding turn schedules the next frame here;
     * advanceFade, drawSlideAnimation and drawFlip are not called.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long delta = computeDelta();
        
        applyPageMatrix(canvas);
        
        clipTurnPage(canvas);
        
		canvas.drawBitmap(pageBitmap, 0.0f, 0.0f, paint);    
        
        boolean isDone = drawSlide(canvas, delta);        
        if (!isDone && isSliding) {
            invalidate();
        }           
    }	
    
    /**
     * lastDrawTime always moves forward, so paused time is dropped instead of being released later
     * as one large delta.
     */
    protected final long computeDelta() {    
        
        lastUpdate = System.currentTimeMillis();
        long delta = lastUpdate - lastDrawTime;        
        lastDrawTime = lastUpdate;
        
        return isPaused ? 0 : delta;
    }	
	
	/**
	 * Sets scaleX. During a clipping turn it also sets the clip edge offsetX and ends the turn
	 * (isSliding false, isFinished true) once the edge passes its limit.
	 */
	protected final void clipTurnPage(Canvas canvas) {
		
		offsetX = 0;
		
        if (isSliding && !isClipping && this.overlayView != null)        	
            this.turnProgress = this.overlayView.turnProgress;        
        
        scaleX = 1;
        
        if (!this.isClipping) {
        	
        	if (this.isSliding) {        
       
	        	// Rightward, scaleX goes from 1 to 0.75; leftward, from 0.75 to 1. Both are 0.875
	        	// halfway, and only values above 1 are clamped.
	        	if (isRightward)
	        		scaleX = 1.0f - (this.turnProgress / ReaderState.fadeDuration * 0.25f);
	        	else
	        		scaleX = 0.75f + (this.turnProgress / ReaderState.fadeDuration * 0.25f);
	        	
	        	scaleX = scaleX > 1.0f ? 1 : scaleX;
          	
        	}        	
        }
        else {
        	
            // With pageWidth 720 and fadeDuration 500, turnProgress 250 puts the rightward edge at
            // 360, and the turn ends below -301. A leftward edge sweeps up from 0 and ends above
            // 835.
            if (isRightward) {
            	
                offsetX = pageWidth - (int) (turnProgress * ((float) pageWidth / ReaderState.fadeDuration));
                
                if (offsetX < -(pageWidth / 720.0f * 301.0f)) {
                
                    this.isSliding = false;
                    this.isFinished = true;
                }
            } else {
            	
                offsetX = (int) (turnProgress * ((float) pageWidth / ReaderState.fadeDuration));
                
                if (offsetX > (pageWidth + pageWidth / 720.0f * 115.0f)) {
                	
                    this.isSliding = false;
                    this.isFinished = true;

                }
            }
            
            // Everything left of offsetX is clipped away; a negative edge leaves the whole page
            // visible.
            Rect rect = new Rect(offsetX, 0, pageWidth, pageHeight);
            
            canvas.clipRect(rect);
        }    	
    }	
    
    /**
     * Passing false leaves isClipping as it was. isFinished is not cleared here, and onDraw keeps
     * invalidating only while it is false; endPageAnimation clears it.
     */
    public final void beginTurn(boolean isClipping, boolean isRightward) {
    	
        this.isSliding = true;
        this.isIdle = false;
        this.turnProgress = 0;     
        this.lastDrawTime = lastUpdate = System.currentTimeMillis();  
        
        this.isRightward = isRightward;
        if (isClipping) {
        	
            this.isClipping = true;
        }
    }
    
    /**
     * Acts only when |offset| exceeds ReaderState.swipeThreshold. On the last page a negative
     * offset calls turnPastEnd and the method returns true.
     */
    final boolean handleSwipe(float offset) {
    	
        boolean result = true;

        if (Math.abs(offset) > ReaderState.swipeThreshold) {
			
            // Off the last page, either direction turns, with offset < 0 passed as turnPage's
            // first argument; on the last page only a positive offset turns. Below the threshold
            // it returns false.
            if (!((BookPager) getParent()).isLastPage()) {

                if (bookState != null)
                    bookState.hasSound = true;

                result = ((BookPager) getParent()).turnPage(offset < 0, false);

            } else if (offset > 0)
                result = ((BookPager) getParent()).turnPage(false, false);
            else
                ((BookPager) getParent()).turnPastEnd(true, true, false, false);            
        } else
            result = false;
        
        return result;
    }
    
    public final void requestRedraw() {
    	
        this.lastDrawTime = this.lastUpdate = System.currentTimeMillis();
        
        isRedrawRequested = true;
        invalidate();
    }
	
    /**
     * Only StoryPageView instances are affected. More than one entry forces a rebuild, and any
     * pending rebuild locks the view. Needs bookState non-null.
     */
    public final void updateZoomState() {
    	
        if (this instanceof StoryPageView) {
            if (bookState.bookData.text.timings.size() > 1)
                bookState.needsRebuild = true;

            if (bookState.needsRebuild) {
            	
                ((StoryPageView) this).locked = true;                
            }
        }
    }
    
    /**
     * Ends the turn at once: on the next draw, drawSlide returns true and, for a clipping turn,
     * fires onTurnFinished. It does not invalidate.
     */
    public final void stopTurn() {
    	
        isSliding = false;
        isFinished = true;
    }   
    
    /**
     * With a renderer attached, it mutes the renderer, stops sound and, outside autoplay, calls
     * BookPager.onPlaybackStopped. isFinished is cleared even without a renderer, which lets a
     * later turn animate.
     */
    public final void endPageAnimation() {
    	
        if (bookState != null) {

        	bookState.muted = true;
        	
            SoundManager.stopPlaying();            
            
            if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY)
                BookPager.onPlaybackStopped();
        }
        
        isFinished = false;
    }	
    
}
