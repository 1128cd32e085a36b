package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import java.util.List;

public final class PageOverlayView extends View {
    float viewHeight;
    float viewWidth;
    List items;
    PageLayout frames;

    public Paint paint;

    public PageOverlayView(Context context) {
        super(context);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        int x;
        // Captured before the loop so each item composes with the canvas's starting matrix, not
        // with one set by a previous item.
        Matrix m1 = new Matrix();
        m1.set(canvas.getMatrix());
        // Runs for x == 0 only, so only the first item and first hotspot are drawn.
        for (x = 0; x <= 0; ++x) {
            // items and frames.buttons must be non-null, hold at least one element, and hold these
            // types. Otherwise the get or cast throws.
            PageAnimator animator = (PageAnimator) items.get(x);
            ButtonHotspot hotspot = (ButtonHotspot) frames.buttons.get(x);
            if (animator.getCurrentBitmap() != null) {
                Quad quad = hotspot.style;
                // pf stays (0, 0), so all placement comes from the matrix.
                PointF pf = new PointF();
                Matrix m2 = new Matrix();
                // bottomRight supplies the scale, topRight the offset, and scale the rotation in
                // degrees.
                float sh = quad.bottomRight.x;
                float sv = quad.bottomRight.y;
                float xOff = quad.topRight.x;
                float yOff = quad.topRight.y;
                float rotation = quad.scale;
                if (animator.getCurrentBitmap() != null) {
                    // Skip bitmaps that lie completely outside the view
                    if (xOff <= viewWidth && yOff <= viewHeight &&
                            (animator.getCurrentBitmap().getWidth() * sh + xOff >= 0.0f) &&
                            (animator.getCurrentBitmap().getHeight() * sv + yOff >= 0.0f)) {
                        m2.preScale(sh, sv, viewWidth / 2, viewHeight / 2);
                        // Adding (s - 1) * size / 2 cancels the pivot shift, so the net effect is
                        // scale about the origin plus the offset. With sh = 2 and viewWidth = 400,
                        // the pivot moves x by -200 and this adds +200 + xOff.
                        m2.postTranslate(xOff + (sh - 1) * viewWidth / 2, yOff + (sv - 1) * viewHeight / 2);
                        float[] vals = new float[9];
                        m2.getValues(vals);
                        // MTRANS_X equals xOff here. With xOff 10, sh 2 and width 100, the center
                        // is 110.
                        float centerX = vals[Matrix.MTRANS_X] + sh * animator.getCurrentBitmap().getWidth() / 2;
                        float centerY = vals[Matrix.MTRANS_Y] + sv * animator.getCurrentBitmap().getHeight() / 2;
                        m2.postRotate(rotation, centerX, centerY);
                    } else {
                        continue;
                    }
                }
                Matrix m = new Matrix();
                m.preConcat(m2);
                // Applies m2 inside the canvas's original transform (m1 * m2).
                m.setConcat(m1, m);
                canvas.setMatrix(m);
                animator.drawOn(canvas, pf.x, pf.y, paint);
            }
        }
    }
}
