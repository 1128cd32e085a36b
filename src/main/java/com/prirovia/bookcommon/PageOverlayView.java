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
    List buttons;
    PageLayout pageData;

    public Paint paint;

    public PageOverlayView(Context context) {
        super(context);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        int x;
        // Captured before the loop so each item composes with the canvas's starting matrix, not
        // with one set by a previous item.
        Matrix canvasMatrix = new Matrix();
        canvasMatrix.set(canvas.getMatrix());
        // Runs for x == 0 only, so only the first item and first hotspot are drawn.
        for (x = 0; x <= 0; ++x) {
            // buttons and pageData.buttons must be non-null, hold at least one element, and hold
            // these types. Otherwise the get or cast throws.
            PageAnimator animator = (PageAnimator) buttons.get(x);
            ButtonHotspot hotspot = (ButtonHotspot) pageData.buttons.get(x);
            if (animator.getCurrentBitmap() != null) {
                Quad quad = hotspot.style;
                // pos stays (0, 0), so all placement comes from the matrix.
                PointF pos = new PointF();
                Matrix buttonMatrix = new Matrix();
                // bottomRight supplies the scale, topRight the offset, and scale the rotation in
                // degrees.
                float scaleX = quad.bottomRight.x;
                float scaleY = quad.bottomRight.y;
                float xOff = quad.topRight.x;
                float yOff = quad.topRight.y;
                float rotation = quad.scale;
                if (animator.getCurrentBitmap() != null) {
                    // Skip bitmaps that lie completely outside the view
                    if (xOff <= viewWidth && yOff <= viewHeight &&
                            (animator.getCurrentBitmap().getWidth() * scaleX + xOff >= 0.0f) &&
                            (animator.getCurrentBitmap().getHeight() * scaleY + yOff >= 0.0f)) {
                        buttonMatrix.preScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
                        // Adding (s - 1) * size / 2 cancels the pivot shift, so the net effect is
                        // scale about the origin plus the offset. With scaleX = 2 and viewWidth =
                        // 400, the pivot moves x by -200 and this adds +200 + xOff.
                        buttonMatrix.postTranslate(xOff + (scaleX - 1) * viewWidth / 2, yOff + (scaleY - 1) * viewHeight / 2);
                        float[] vals = new float[9];
                        buttonMatrix.getValues(vals);
                        // MTRANS_X equals xOff here. With xOff 10, scaleX 2 and width 100, the
                        // center is 110.
                        float centerX = vals[Matrix.MTRANS_X] + scaleX * animator.getCurrentBitmap().getWidth() / 2;
                        float centerY = vals[Matrix.MTRANS_Y] + scaleY * animator.getCurrentBitmap().getHeight() / 2;
                        buttonMatrix.postRotate(rotation, centerX, centerY);
                    } else {
                        continue;
                    }
                }
                Matrix drawMatrix = new Matrix();
                drawMatrix.preConcat(buttonMatrix);
                // Applies buttonMatrix inside the canvas's original transform
                // (canvasMatrix * buttonMatrix).
                drawMatrix.setConcat(canvasMatrix, drawMatrix);
                canvas.setMatrix(drawMatrix);
                animator.drawOn(canvas, pos.x, pos.y, paint);
            }
        }
    }
}
