package com.prirovia.bookcommon;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * Layout and metric state of one text run, bound to one renderer.
 */
final class ItemState {
	
	String outlineColor;
	public float textSize;
	public float lineHeight;
	public PointF lineOrigin;
	public PointF center;
	String imagePath;
	public int highlightColor;
	public int textColor;
	public List lines;
	public List linePositions;
	public float textScaleX;
	public float textHeight;
	
	float spaceWidth;
	public float fontAscent;
	String label;
	boolean isPositioned;
	public float fontDescent;
	Matrix transform;
	RectF bounds;

	public float rotation;	
	public float capHeight;
	String highlightImagePath;	
	boolean isImage;
	public float descender;
	public float outlineWidth;	
	Quad image;	
	boolean isFrozen;
	boolean startsGroup;	
	final PageRenderer owner;  

  
	/**
	 * textScaleX starts at 1, so a new item is not stretched. The owner cannot change after construction.
	 */
	ItemState(PageRenderer renderer) {
		
		owner = renderer;
		
		bounds = new RectF();
		lineOrigin = new PointF();
		textScaleX = 1.0f;
		center = new PointF();
		isFrozen = false;
		startsGroup = false;
	}
	
}
