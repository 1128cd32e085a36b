package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

final class ButtonHotspot {
    PointF origin = new PointF();
    PointF position;
    String name;
    ButtonAction action = ButtonAction.BUTTONACTION_NONE;
    public Rect bounds = new Rect();
    Quad style = new Quad();
    String caption = "";
    Point size = new Point();
    float scale;
    String hint = "";
    String link = "";

    public ButtonHotspot() {}
}
