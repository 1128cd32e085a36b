package com.prirovia.bookcommon;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

/**
 * Per-item animation state bound to one renderer.
 */
final class ItemState {
	
	String key;
	public float posX;
	public float posY;
	public PointF pivot;
	public PointF offset;
	String url;
	public int column;
	public int row;
	public List entries;
	public List tags;
	public float zoom;
	public float startScale;
	
	float pivotX;
	public float endAlpha;
	String label;
	boolean isRepeat;
	public float startAlpha;
	Matrix transform;
	RectF bounds;

	public float speed;	
	public float endScale;
	String filePath;	
	boolean isAnimated;
	public float startRotation;
	public float endRotation;	
	Quad image;	
	boolean isHit;
	boolean isSelected;	
	final PageRenderer owner;  

  
	/**
	 * Zoom starts at 1, so a new item is unscaled. The owner cannot change after construction.
	 */
	ItemState(PageRenderer bookState) {
		
		owner = bookState;
		
		bounds = new RectF();
		pivot = new PointF();
		zoom = 1.0f;
		offset = new PointF();
		isHit = false;
		isSelected = false;
	}
	
}
