package com.prirovia.bookcommon;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * One styled span of page text; bounds is four zeros and the matrices, points and corners start
 * null.
 */
public final class TextRun {
    final BookPage page;
    public String text;
    String textValue;
    public float[] bounds;
    public float size;
    boolean bold;
    public float scale;
    public float padding;
    public FontEntry style;
    public String fontName;
    public String alignment = "left";
    public float lineSpacing;
    boolean italic;
    public PointF anchor;
    public String link;
    public String color = "#000000";
    public String background = "#000000";
    String hint;
    public boolean underline;
    public boolean hidden;
    Matrix forward;
    PointF end;
    PointF start;
    Quad corners;
    Matrix inverse;
    public float offsetX;

    public TextRun(BookPage owner) {
        page = owner;
        text = "";
        style = new FontEntry();
        link = null;
        bounds = new float[4];
        bold = false;
        italic = false;
        underline = false;
        hidden = false;
    }
}
