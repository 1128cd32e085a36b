package com.prirovia.bookcommon;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

/**
 * Clip data for the owning view; path and region start null.
 */
public final class ClipInfo {
    final BookPageView2 owner;
    int clipMode;
    Path clipPath;
    Rect bounds;
    Region clipRegion;

    public ClipInfo(BookPageView2 view) {
        owner = view;
        bounds = new Rect();
    }
}
