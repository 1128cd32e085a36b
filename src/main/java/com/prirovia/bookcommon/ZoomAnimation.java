package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Timer;

/**
 * Zoom state shared with ZoomInTask and ZoomOutTask. Their java.util.Timer threads write
 * zoomFactor while drawing reads it.
 */
public final class ZoomAnimation {
	
	float endScaleValue;
	int gravity;
	
	float baseWidth;
	Matrix baseMatrix;	
	
	float ratio;
	float widthRatio;
	float heightRatio;
	public float alpha;
	
	Typeface typeface;
	Paint.Style style;

	
	PointF position;
	PointF anchor;
	String title;
	String subtitle;
	String caption;
	
	float scaleXValue;
	float startScaleX;
	float scaleYValue;
	float startScaleY;
	/**
	 * ZoomOutTask decrements this only when it runs to completion.
	 */
	int activeCount = 0;
	
    Paint paint;
    float letterSpacing;
    Quad imageRef;
    Bitmap preview;
	float fontSize;
	RectF area;	
	Bitmap thumbnail;
	boolean isItalic;
	float lineHeight;
	int layoutWidth;
	
	PointF scale;
	final PageRenderer owner;
	Matrix zoomMatrix;
    Timer zoomInTimer;
    ZoomInTask zoomInTask;
    Timer zoomOutTimer;
    ZoomOutTask zoomOutTask;
	  
	boolean isVisible = false;
	boolean isZooming = false;
	float progress = 0.0f;
	PointF focus;	
	
	PointF zoomFactor;	  
    PointF origin;
	boolean isDirty = false;
	boolean isFrozen = false;
	
	boolean isActive = false;
	boolean isBold;
	boolean isPending = false;
	
	Rect rect;
	           
	public ZoomAnimation(PageRenderer bookState) {
		
		owner = bookState;
		
		scale = new PointF();
		position = new PointF();
		isVisible = false;
		style = Paint.Style.FILL;
		paint = new Paint();
  
		area = new RectF();
		rect = new Rect();
		isZooming = false;
		progress = 0.0f;
		
		focus = new PointF();
		
		// Starts at (0, 0) until a task writes 1-based factors.
		zoomFactor = new PointF();

		origin = new PointF();
		isZooming = false;
		progress = 0.0f;
		
		focus = new PointF();
		
		zoomFactor = new PointF();
		isDirty = false;
		isFrozen = false;
		
		isActive = false;
		isPending = false;
	}  
	  
}
