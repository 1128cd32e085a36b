/*
 * Plain data for one keyframe: a label, its design size and end point, four values with four
 * weights, its buttons and optional snow settings.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public final class CurveKeyframe {
    public PointF designSize = new PointF();
    public String label;
    SnowConfig snow;
    /**
     * Both four-slot Float arrays start with every slot null, so each slot must be set before it
     * is unboxed.
     */
    public Float[] values = new Float[4];
    public PointF end = new PointF();
    public List buttons = new ArrayList();
    boolean hasSnow = false;
    public Float[] weights = new Float[4];

    public CurveKeyframe() {
    }
}
