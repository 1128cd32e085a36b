/*
 * Holds the data for one book page: its narration TextBlock, camera Quad, position and size,
 * swipe, tap and word hint settings, snow settings and a hotspot list. Other code reads and writes
 * the fields directly. The one method, addOverlay, grows the hotspot list. The TextBlock built in
 * the field initializer receives this page as its owner, so the page and its text point at each
 * other.
 */
package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

public final class BookPage {
    public int index;
    public String title;
    public TextBlock text = new TextBlock(this);
    public float duration;

    public Quad camera = new Quad();
    public PointF position = new PointF();
    public float swipeHintScale;
    public PageInfo pageInfo;
    public int swipeHintPage;
    public int swipeHintPane;
    public Point swipeHintPoint = new Point();
    public Point size = new Point();
    public float tapHintScale;
    public float wordHintScale;
    public int tapHintPage;
    public int tapHintPane;
    public int wordHintPage;
    public int wordHintPane;
    /**
     * -1 until assigned; tapHintDelay and wordHintDelay start the same way.
     */
    public float swipeHintDelay = -1.0f;
    /**
     * snowBitmaps, rightItems, leftItems, overlays and snowConfig stay null until assigned.
     */
    ArrayList snowBitmaps;
    public Point tapHintPoint = new Point();
    public Point pivot = new Point();
    public float tapHintDelay = -1.0f;
    /**
     * tapHintDone starts false; no code here sets it.
     */
    public boolean tapHintDone = false;
    public Point wordHintPoint = new Point();
    public Point max = new Point();
    public float wordHintDelay = -1.0f;
    SnowConfig snowConfig;
    SnowField snowField;
    ArrayList rightItems;
    ArrayList leftItems;
    /**
     * Starts as an empty string rather than null, unlike the list fields above.
     */
    String script = "";
    ArrayList overlays;
    public ArrayList hotspots = new ArrayList();
    /**
     * The tap and word hint linger and fade times all default to 0.5.
     */
    public float tapHintLinger = 0.5f;
    public float tapHintFadeTime = 0.5f;
    public float wordHintLinger = 0.5f;
    public float wordHintFadeTime = 0.5f;

    boolean snowEnabled = false;

    /**
     * Each call builds a PaneOverlay owned by this page, appends it to hotspots (not to overlays)
     * and returns it so the caller can fill it in.
     */
    public PaneOverlay addOverlay() {
        PaneOverlay elem = new PaneOverlay(this);
        hotspots.add(elem);
        return elem;
    }
}
