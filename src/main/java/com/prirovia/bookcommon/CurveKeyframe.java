package com.prirovia.bookcommon;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public final class CurveKeyframe {
    public PointF start = new PointF();
    public String label;
    SnowConfig curve;
    public Float[] values = new Float[4];
    public PointF end = new PointF();
    public List points = new ArrayList();
    boolean closed = false;
    public Float[] weights = new Float[4];

    public CurveKeyframe() {
    }
}
