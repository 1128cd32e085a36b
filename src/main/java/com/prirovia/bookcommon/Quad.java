/*
 * Four corner points plus scale, rotation and two weights; BookPage uses one as its camera and
 * TextRun holds one as corners. copyFrom copies every field by value into the existing points.
 */
package com.prirovia.bookcommon;

import android.graphics.PointF;

final class Quad {
    PointF topLeft;
    PointF topRight;
    PointF bottomLeft;
    PointF bottomRight;
    float scale;
    float weightY;
    float weightX;
    float rotation;

    public Quad() {
        topLeft = new PointF();
        topRight = new PointF();
        bottomLeft = new PointF();
        bottomRight = new PointF();
        // weightX and weightY are not set here and so start at 0 like rotation and scale.
        rotation = 0.0f;
        scale = 0.0f;
    }

    /**
     * Copies coordinates into this quad's own PointF objects instead of sharing other's, so later
     * changes to other do not move this quad.
     */
    public void copyFrom(Quad other) {
        topLeft.x = other.topLeft.x;
        topLeft.y = other.topLeft.y;
        topRight.x = other.topRight.x;
        topRight.y = other.topRight.y;
        bottomLeft.x = other.bottomLeft.x;
        bottomLeft.y = other.bottomLeft.y;
        bottomRight.x = other.bottomRight.x;
        bottomRight.y = other.bottomRight.y;
        rotation = other.rotation;
        scale = other.scale;
        weightX = other.weightX;
        weightY = other.weightY;
    }
}
