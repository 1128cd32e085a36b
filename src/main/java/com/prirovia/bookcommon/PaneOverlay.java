/*
 * Holds one hotspot of a story pane: its image, shape, pose and effect, and the clocks of its
 * alpha effects. StoryPageView reads shape.topLeft and shape.topRight as opposite corners and maps
 * them each frame into srcRect and dstRect through transform. It steps the pulse or alpha-cycle
 * fields to choose the draw alpha, and hitRect, label and target drive link taps.
 */
package com.prirovia.bookcommon;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

/**
 * Hotspot element of a page; hitRect, frames, targets, sounds, triggers, links and the four
 * alpha-cycle lists stay null until set.
 */
public final class PaneOverlay {
    final BookPage page;
    int kind;
    boolean enabled;
    PointF position;
    EffectType effect;
    Quad shape;
    Matrix transform;
    boolean active;
    Rect hitRect;
    Rect srcRect;
    Rect dstRect;
    public List frames;
    boolean visible = true;
    int phase = 0;
    float time;
    float progress = 0;
    boolean loop = true;
    int repeat;
    int count;
    boolean flagged;
    float alpha;
    public List targets;
    public List sounds;
    public List triggers;
    public List links;
    String image;
    String label;
    String target;
    boolean fixed;
    boolean useStartScale;
    boolean pulseRising;
    boolean holding;
    /**
     * The 0-255 bounds between which the pulse swings; pulseTime and pulsePeriod are in seconds.
     */
    int minAlpha;
    int maxAlpha;
    int stepIndex;
    float pulseTime;
    float pulsePeriod;
    float stepTime;
    /**
     * Parallel lists read at stepIndex: step alphas as fractions, fade durations, and hold bounds
     * in seconds.
     */
    public List alphaSteps;
    public List stepDurations;
    public List holdMin;
    public List holdMax;

    public PaneOverlay(BookPage owner) {
        page = owner;
        enabled = false;
        position = new PointF();
        effect = EffectType.EFFECT_NONE;
        shape = new Quad();
        transform = new Matrix();
        active = false;
        srcRect = new Rect();
        dstRect = new Rect();
    }

    /**
     * Replaces hitRect with a new Rect from shape corners, truncating toward zero: 10.9 becomes
     * 10.
     */
    void updateBounds() {
        hitRect = new Rect();
        hitRect.left = (int)shape.topLeft.x;
        hitRect.top = (int)shape.topLeft.y;
        // Right and bottom come from topRight, the shape's opposite corner.
        hitRect.right = (int)shape.topRight.x;
        hitRect.bottom = (int)shape.topRight.y;
    }
}
