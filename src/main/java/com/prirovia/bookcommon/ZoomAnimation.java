/*
 * Holds the drawing and zoom state of one word or image, bound for life to the PageRenderer given
 * at construction. ZoomInTask and ZoomOutTask write its zoomFactor, textColor, style, isZooming
 * and activeCount from their Timer threads. The constructor allocates the points, rectangles and
 * paint that the tasks and other callers write into.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Timer;

public final class ZoomAnimation {
	
	float textSize;
	int textColor;
	
	float outlineWidth;
	Matrix baseMatrix;	
	
	float ratio;
	float textX;
	float textY;
	public float rotation;
	
	Typeface typeface;
	Paint.Style style;

	
	PointF position;
	PointF anchor;
	String word;
	String fontName;
	String outlineColor;
	
	float textWidth;
	float startScaleX;
	float scaleYValue;
	float startScaleY;
	/**
	 * ZoomOutTask decrements this when its shrink stage ends.
	 */
	int activeCount = 0;
	
    Paint paint;
    float textScaleX;
    Quad imageRef;
    Bitmap preview;
	float fontSize;
	RectF area;	
	Bitmap thumbnail;
	boolean isPositioned;
	float lineHeight;
	int highlightColor;
	
	PointF textPos;
	final PageRenderer owner;
	Matrix zoomMatrix;
    Timer zoomInTimer;
    ZoomInTask zoomInTask;
    Timer zoomOutTimer;
    ZoomOutTask zoomOutTask;
	  
	boolean isVisible = false;
	boolean isZooming = false;
	float padding = 0.0f;
	PointF focus;	
	
	/**
	 * Per-axis scale that the zoom tasks write; 1 is normal size. It starts at (0, 0) until a task
	 * writes it.
	 */
	PointF zoomFactor;	  
    PointF bitmapScale;
	boolean isDirty = false;
	boolean isFrozen = false;
	
	boolean isActive = false;
	boolean isImage;
	boolean isPending = false;
	
	Rect rect;
	           
	public ZoomAnimation(PageRenderer renderer) {
		
		owner = renderer;
		
		textPos = new PointF();
		position = new PointF();
		isVisible = false;
		style = Paint.Style.FILL;
		paint = new Paint();
  
		area = new RectF();
		rect = new Rect();
		isZooming = false;
		padding = 0.0f;
		
		focus = new PointF();
		
		zoomFactor = new PointF();

		bitmapScale = new PointF();
		isDirty = false;
		isFrozen = false;
		
		isActive = false;
		isPending = false;
	}  
	  
}
