/*
 * Mutable record for one region on a page: its rectangle, text and font settings, sound path and
 * time, colours, group position and tally fields. Other code reads and writes the public and
 * package-level fields directly. The constructor only allocates the rectangle and pane list and
 * marks the element visible.
 */
package com.prirovia.bookcommon;

import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

final class PageElement {

	public Rect bounds;
	public ArrayList panes;
	public String word;
	public boolean isVisible;	
	public String audioPath;
    public String highlight;
	float minX;
	float maxX;
	float minY;
	float maxY;
	public float soundTime = -1.0f;
	public int width;
	public int ownerPane;
	public boolean isHighlighted = false;
	public boolean isHiddenElement = false;
    public int maxLines = 1;
    Path outline;
      
    /**
     * Copied from the ReaderState statics when each element is created, so later changes to those
     * statics do not reach existing elements.
     */
    int fillColor = ReaderState.regionFillColor;
    int strokeColor = ReaderState.regionStrokeColor;

    public float textSize;
    public float lineSpacing;	
    public boolean hasHitArea;
	public String textContent;
	public String fontFace;
	public int groupCurrent;
    public boolean isItalic = false;  
	public int zIndex = 1;
	public int backgroundColor;
    public int borderColor;
    public int groupFirst;
    // A region outside any group is a group of one; 0 would stall onTouchEvent's region loop.
    public int groupSize = 1;
    public boolean isTally;
    public String tallyKey;
    public String wordOptions;
    public float riseSpeed;
    public float fadeTime;
    public int colorIndex;
    public int occurrence;
    

	
	public PageElement() {
		
		bounds = new Rect();
		panes = new ArrayList();
		isVisible = true;
		
	}
}
