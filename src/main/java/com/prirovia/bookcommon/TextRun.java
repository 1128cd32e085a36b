/*
 * One run of text or an image within a page's text, with font, colors, outline, alignment,
 * rotation, bounds and transform data. The constructor gives empty text, a new FontEntry, a
 * four-float bounds array and all flags false. The matrices, anchor, image offset and scale and
 * corners stay null until assigned.
 */
package com.prirovia.bookcommon;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class TextRun {
    final BookPage page;
    public String text;
    String imagePath;
    public float[] bounds;
    public float size;
    boolean isImage;
    public float outlineWidth;
    public float lineHeight;
    public FontEntry font;
    public String fontName;
    public String alignment = "left";
    public float rotation;
    boolean isPositioned;
    public PointF anchor;
    public String outlineColor;
    public String color = "#000000";
    public String highlightColor = "#000000";
    String highlightImagePath;
    public boolean underline;
    public boolean hidden;
    Matrix forward;
    PointF imageOffset;
    PointF imageScale;
    Quad corners;
    Matrix inverse;
    public float textScaleX;

    public TextRun(BookPage owner) {
        page = owner;
        text = "";
        font = new FontEntry();
        outlineColor = null;
        bounds = new float[4];
        isImage = false;
        isPositioned = false;
        underline = false;
        hidden = false;
    }
}
