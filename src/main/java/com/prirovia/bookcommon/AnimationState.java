/*
 * Holds the settings one animated page element carries: alpha keyframes and pulses, swing, spin,
 * orbit, oscillation, flashing, sound, path motion, easing and tap action, plus its bounds, size
 * and images. It has no behaviour of its own; every field starts at the default shown here and
 * other code fills and reads them.
 */
package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

final class AnimationState {
    public List alphaTimes;
    public List alphaValues;
    public float swingAngle;
    public float pulseScale;
    public float pulsePeriod;
    boolean alphaPulses = false;
    boolean oscillates = false;
    public boolean hasSnow = false;
    int soundIndex = 0;
    float spinAngle = 0.0f;
    boolean enabled = true;
    float soundVolume;
    float soundInterval;
    float spinPeriod = 0.0f;
    public PointF swingPivot;
    PointF orbitSize;
    PointF target;
    int soundElapsedMs;
    boolean spinReversed = true;
    int alphaPulseTo;
    int alphaPulseFrom;
    float alphaPulsePeriod;
    float startTime;
    float endValue;
    float progress;
    public List alphaSteps;
    public List alphaDurations;
    public List soundNames;
    float oscillationPeriod;
    public String sound;
    public boolean pulses;
    int subbook = -1;
    Interpolator interpolator;
    public float swingPeriod;
    float duration;
    int oscillationMax;
    int oscillationMin;
    int layer = 0;
    boolean ovalHit;
    boolean flashes;
    float flashDelay = 0.0f;
    String image;
    String flashSound = "";
    /**
     * 255 is the largest 8-bit alpha value, and startAlpha and endAlpha share it as their default.
     */
    int flashMaxAlpha = 255;
    public ArrayList pathPoints;
    boolean flashSoundPlayed = false;
    PointF curveControl = null;
    /**
     * NONE and BUTTONACTION_NONE are the defaults, so an element nobody configures has no easing
     * and no tap action.
     */
    Easing easing = Easing.NONE;
    ButtonAction action = ButtonAction.BUTTONACTION_NONE;
    public Rect bounds = new Rect();
    int endAlpha = 255;
    int startAlpha = 255;
    Quad motion = new Quad();
    String highlightImage = "";
    Point size = new Point();
    /**
     * Copied from the static ReaderState.orbitPeriod when the object is built, so later changes to
     * that static do not reach existing instances.
     */
    float orbitPeriod = ReaderState.orbitPeriod;
    int repeatCount;

    public AnimationState() {
    }
}
