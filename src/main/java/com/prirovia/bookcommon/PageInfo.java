package com.prirovia.bookcommon;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Page record. It starts visible, with no selection (-1) and empty pane and region lists.
 */
public final class PageInfo {
	
	public Float[] margins;
	public String pageName;
	SnowField snow;
	int index;	
	public PointF pageSize;
	public PointF scale;
	boolean isHidden;
	boolean isLoaded = false;
    int selectedIndex;
	SnowConfig snowConfig;
    public List regions;
	public List panes;
	ArrayList altSnowBitmaps;
	boolean hasSnow;
	boolean hasFlag;
	boolean instantEndFlip;
	// Opaque: onDraw fills with this colour and then draws the page bitmap with the same paint.
	int bgColor = Color.BLACK;

	
	public PageInfo() {
		
		pageSize = new PointF();
		// The four margin slots start null, not zero.
		margins = new Float[4];
		scale = new PointF();
		selectedIndex = -1;
		isHidden = false;
		panes = new ArrayList();
		regions = new ArrayList();
	}
	
	public final void addPane(BookPage pane) {
		
		panes.add(pane);
	}
	
}
