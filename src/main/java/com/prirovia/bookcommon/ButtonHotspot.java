/*
 * Describes one tappable button on a page: its position, size and bounds, image and highlight
 * image, text label, text size and origin, link and tap action.
 */
package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

final class ButtonHotspot {
    PointF textOrigin = new PointF();
    PointF position;
    String image;
    ButtonAction action = ButtonAction.BUTTONACTION_NONE;
    public Rect bounds = new Rect();
    Quad style = new Quad();
    String highlightImage = "";
    Point size = new Point();
    float textSize;
    String url = "";
    String label = "";

    public ButtonHotspot() {}
}
