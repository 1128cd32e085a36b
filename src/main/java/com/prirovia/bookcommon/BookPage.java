package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

public final class BookPage {
    public int index;
    public String title;
    public TextBlock text = new TextBlock(this);

    public Quad bounds = new Quad();
    public PointF position = new PointF();
    public float rotation;
    public PageInfo pageEffect;
    public int width;
    public int height;
    public Point origin = new Point();
    public Point size = new Point();
    public float scaleX;
    public float scaleY;
    public int columns;
    public int rows;
    public int zOrder;
    public int layer;
    /**
     * -1 until assigned; alpha and startScale start the same way.
     */
    public float opacity = -1.0f;
    /**
     * extras, rightItems, leftItems, overlays and snowConfig stay null until assigned.
     */
    ArrayList extras;
    public Point anchor = new Point();
    public Point pivot = new Point();
    public float alpha = -1.0f;
    public boolean visible = false;
    public Point min = new Point();
    public Point max = new Point();
    public float startScale = -1.0f;
    SnowConfig snowConfig;
    SnowField snowField;
    ArrayList rightItems;
    ArrayList leftItems;
    String name = "";
    ArrayList overlays;
    public ArrayList hotspots = new ArrayList();
    public float marginLeft = 0.5f;
    public float marginTop = 0.5f;
    public float marginRight = 0.5f;
    public float marginBottom = 0.5f;

    boolean loaded = false;

    /**
     * Creates an element bound to this page, appends it to hotspots and returns it for the caller
     * to fill.
     */
    public PageElement2 addHotspot() {
        PageElement2 elem = new PageElement2(this);
        hotspots.add(elem);
        return elem;
    }
}
