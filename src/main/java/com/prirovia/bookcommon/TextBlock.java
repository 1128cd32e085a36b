package com.prirovia.bookcommon;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Text of a page. color and background both start as "#000000", margins as four zeros; anchor,
 * align and fontName start null.
 */
public final class TextBlock {
    final BookPage page;
    public String text;
    public float size;
    public float lineSpacing;
    public float startX;
    public float startY;
    public FontEntry style;
    public float padding;
    public String link;
    public String color;
    public String background;
    public PointF anchor;
    public ArrayList runs;
    public ArrayList labels;
    public String align;
    public int[] margins;
    public List spans;
    public String fontName;
    public MarkerStub shape;

    public TextBlock(BookPage owner) {
        page = owner;
        text = "";
        spans = new ArrayList();
        style = new FontEntry();
        link = null;
        margins = new int[4];
        runs = new ArrayList();
        labels = new ArrayList();
        color = "#000000";
        background = "#000000";
    }

    /**
     * Appends a run tied to the same page, with its own defaults.
     */
    public void addRun() {
        TextRun run = new TextRun(page);
        runs.add(run);
    }

    public void addLabel(String text) {
        labels.add(text);
    }
}
