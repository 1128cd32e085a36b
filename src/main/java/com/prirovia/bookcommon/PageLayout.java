/*
 * Holds one page's layout: title, design size and scale, four margins, bounds, positions for the
 * mute and hide-news controls, a version label box with its colour and alignment, and a list of
 * ButtonHotspot entries. release() drops every reference, after which the object is no longer
 * usable.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class PageLayout {
    public Float[] margins;
    public String title;
    public PointF mutePos;
    public PointF hideNewsPos;
    public boolean hasHideNewsBox;
    public RectF bounds;
    Rect versionBox;
    String versionColor;
    public int pageCount;
    public PointF designSize = new PointF();
    public PointF scale = new PointF();
    public List buttons = new ArrayList();
    String imagePath = "";
    String versionAlign = null;

    public PageLayout() {
        this.hasHideNewsBox = false;
        this.margins = new Float[4];
        this.mutePos = new PointF();
        this.hideNewsPos = new PointF();
        this.versionBox = new Rect();
        this.bounds = new RectF();
        // The field starts as null but the constructor always sets it to "left", so every new
        // instance begins left-aligned.
        this.versionAlign = "left";
    }

    /**
     * Must run at most once: the first call sets buttons to null, so a second call throws
     * NullPointerException in the loop.
     */
    public final void release() {
        this.title = null;
        this.designSize = null;
        this.margins = null;
        this.scale = null;
        // Each hotspot's fields are nulled and its list slot emptied before the list is cleared;
        // an element that is not a ButtonHotspot makes the cast throw.
        for (int i = 0; i < this.buttons.size(); i++) {
            ButtonHotspot button = (ButtonHotspot) this.buttons.get(i);
            button.size = null;
            button.bounds = null;
            button.image = null;
            button.highlightImage = null;
            button.style = null;
            button.position = null;
            this.buttons.set(i, null);
        }
        this.buttons.clear();
        this.buttons = null;
        this.mutePos = null;
        this.hideNewsPos = null;
        this.versionBox = null;
        this.bounds = null;
    }
}
