package com.prirovia.bookcommon;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class PageLayout {
    public Float[] margins;
    public String title;
    public PointF screenPos;
    public PointF hideNewsPos;
    public boolean visible;
    public RectF bounds;
    Rect clipBounds;
    String source;
    public int pageCount;
    public PointF origin = new PointF();
    public PointF offset = new PointF();
    public List lines = new ArrayList();
    String prefix = "";
    String align = null;

    public PageLayout() {
        this.visible = false;
        this.margins = new Float[4];
        this.screenPos = new PointF();
        this.hideNewsPos = new PointF();
        this.clipBounds = new Rect();
        this.bounds = new RectF();
        this.align = "left";
    }

    public final void release() {
        this.title = null;
        this.origin = null;
        this.margins = null;
        this.offset = null;
        for (int i = 0; i < this.lines.size(); i = i + 1) {
            ButtonHotspot line = (ButtonHotspot) this.lines.get(i);
            line.size = null;
            line.bounds = null;
            line.image = null;
            line.highlightImage = null;
            line.style = null;
            line.position = null;
            this.lines.set(i, null);
        }
        this.lines.clear();
        this.lines = null;
        this.screenPos = null;
        this.hideNewsPos = null;
        this.clipBounds = null;
        this.bounds = null;
    }
}
