/*
 * Describes a page's narration text: its string, font, size, spacing, start point, colors,
 * alignment, margins and timings, plus a list of TextRun runs and a list of word-group strings.
 * addRun appends an empty run owned by the same page, and addWordGroup appends one string.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public final class TextBlock {
    final BookPage page;
    public String narration;
    public float size;
    public float lineSpacing;
    public float startX;
    public float startY;
    public FontEntry font;
    public float padding;
    public String link;
    public String color;
    public String background;
    public PointF anchor;
    public ArrayList runs;
    public ArrayList wordGroups;
    public String align;
    public int[] margins;
    public List timings;
    public String fontName;
    public MarkerStub shape;

    public TextBlock(BookPage owner) {
        page = owner;
        narration = "";
        timings = new ArrayList();
        font = new FontEntry();
        // link starts null, as do anchor, align, fontName and shape, which are not set here.
        link = null;
        // Four margins, all 0 until assigned.
        margins = new int[4];
        runs = new ArrayList();
        wordGroups = new ArrayList();
        // Text and background colors both default to "#000000".
        color = "#000000";
        background = "#000000";
    }

    public void addRun() {
        runs.add(new TextRun(page));
    }

    public void addWordGroup(String text) {
        wordGroups.add(text);
    }
}
