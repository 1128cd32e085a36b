/*
 * State of one flake in a SnowField: position, angle in radians, speed and velocity, int wrap
 * limits per axis, draw offset, spin, rotation and image index. release nulls the velocity and
 * limits, so a released flake cannot be moved again.
 */
package com.prirovia.bookcommon;

import android.graphics.Point;
import android.graphics.PointF;

final class Snowflake {
    final SnowField owner;
    float x, y;
    float angle;
    float speed;

    PointF velocity;
    Point xBounds;
    Point yBounds;

    float offsetX;
    float offsetY;
    float spin;
    float rotation;
    int bitmapIndex;

    Snowflake(SnowField field) {
        owner = field;
        velocity = new PointF();
        xBounds = new Point();
        yBounds = new Point();
    }

    public void release() {
        velocity = null;
        xBounds = null;
        yBounds = null;
    }
}
