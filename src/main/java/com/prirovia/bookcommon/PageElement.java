package com.prirovia.bookcommon;

import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Element data; bounds start empty and the element starts visible.
 */
final class PageElement {

	public Rect bounds;
	public ArrayList children;
	public String name;
	public boolean isVisible;	
	public String audioPath;
    public String imagePath;
	float minX;
	float maxX;
	float minY;
	float maxY;
	/**
	 * -1 is the default; the constructor does not change it.
	 */
	public float rotation = -1.0f;
	public int width;
	public int height;
	public boolean isHighlighted = false;
	public boolean isHiddenElement = false;
    public int maxLines = 1;
    Path outline;
      
    /**
     * Default colours are read from ReaderState when the element is created.
     */
    int fillColor = ReaderState.regionFillColor;
    int strokeColor = ReaderState.regionStrokeColor;

    public float textSize;
    public float lineSpacing;	
    public boolean isBold;
	public String textContent;
	public String fontFace;
	public int textColor;
    public boolean isEnabled = false;  
	public int zIndex = 1;
	public int backgroundColor;
    public int borderColor;
    public int alignment;
    // A region outside any group is a group of one; 0 would stall onTouchEvent's region loop.
    public int groupSize = 1;
    public boolean isTally;
    public String tallyKey;
    public String wordOptions;
    public float riseSpeed;
    public float fadeTime;
    public int colorIndex;
    public int spriteGroup;
    

	
	public PageElement() {
		
		bounds = new Rect();
		children = new ArrayList();
		isVisible = true;
		
	}
}
