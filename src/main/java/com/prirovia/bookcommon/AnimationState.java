package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

final class AnimationState {
    public List tweens;
    public List frames;
    public float translateX;
    public float scaleX;
    public float scaleY;
    boolean started = false;
    boolean finished = false;
    public boolean looping = false;
    int currentStep = 0;
    float spinAngle = 0.0f;
    boolean enabled = true;
    float width;
    float height;
    float offset = 0.0f;
    public PointF anchorPoint;
    PointF origin;
    PointF target;
    int rowIndex;
    boolean reversed = true;
    int fromIndex;
    int toIndex;
    float rotation;
    float startValue;
    float endValue;
    float progress;
    public List children;
    public List listeners;
    public List soundNames;
    float speed;
    public String label;
    public boolean visible;
    int zOrder = -1;
    Interpolator interpolator;
    public float translateY;
    float duration;
    int delay;
    int oscillationMin;
    int layer = 0;
    boolean flipX;
    boolean flipY;
    float pivot = 0.0f;
    String name;
    String tag = "";
    int opacity = 255;
    public ArrayList pathPoints;
    boolean clipped = false;
    PointF position = null;
    Easing easing = Easing.NONE;
    ButtonAction action = ButtonAction.BUTTONACTION_NONE;
    public Rect bounds = new Rect();
    int highlightAlpha = 255;
    int normalAlpha = 255;
    Quad style = new Quad();
    String caption = "";
    Point size = new Point();
    float density = ReaderState.orbitPeriod;
    int repeatCount;

    public AnimationState() {
    }
}
