package com.prirovia.bookcommon;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Page record. It starts visible, with no selection (-1) and empty hotspot and region lists.
 */
public final class PageInfo {
	
	public Float[] margins;
	public String pageName;
	SnowField snow;
	int index;	
	public PointF pageSize;
	public PointF origin;
	boolean isHidden;
	boolean isLoaded = false;
    int selectedIndex;
	SnowConfig snowBitmaps;
    public List regions;
	public List hotspots;
	ArrayList altSnowBitmaps;
	boolean hasSnow;
	boolean hasFlag;
	boolean instantEndFlip;
	// Opaque: onDraw fills with this colour and then draws the page bitmap with the same paint.
	int bgColor = 0xFF000000;

	
	public PageInfo() {
		
		pageSize = new PointF();
		// The four margin slots start null, not zero.
		margins = new Float[4];
		origin = new PointF();
		selectedIndex = -1;
		isHidden = false;
		hotspots = new ArrayList();
		regions = new ArrayList();
	}
	
	public final void addHotspot(BookPage hotspot) {
		
		hotspots.add(hotspot);
	}
	
}
