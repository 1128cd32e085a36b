/*
 * Holds one clip for a StoryPageView: a region index, path, region and bounds; only bounds is
 * allocated up front, the path and region stay null.
 */
package com.prirovia.bookcommon;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

public final class ClipInfo {
    final StoryPageView owner;
    int regionIndex;
    Path clipPath;
    Rect bounds;
    Region clipRegion;

    public ClipInfo(StoryPageView view) {
        owner = view;
        bounds = new Rect();
    }
}
