/*
 * Settings for a snow effect: the area, flake count, speed range, mean angle with its spread, and
 * whether flakes spin; SnowField.setup reads all of them.
 */
package com.prirovia.bookcommon;

import android.graphics.Rect;

final class SnowConfig {
    Rect bounds;
    float count;
    float minSpeed;
    float maxSpeed;
    float angle;
    float angleSpread;
    boolean spinEnabled;

    public SnowConfig() {
        bounds = new Rect();
    }
}
