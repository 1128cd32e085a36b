/*
 * Draws one bitmap, centred horizontally at vertical offset offsetY. scrollBy and scrollPage
 * change that offset, and onDraw clamps it before drawing. setBitmap(null) throws at getWidth.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ScrollView;

public final class ScrollablePageView extends ScrollView {

    public Bitmap bitmap;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();

    float scale;
    float offsetY;
    int bitmapWidth;
    int scrollFlag = 0;

    public ScrollablePageView(Context context) {
        super(context);
        this.setWillNotDraw(false);
        this.setVerticalScrollBarEnabled(true);
        this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public final void scrollBy(float y) {
        offsetY += y;
    }

    public final void setBitmap(Bitmap bm) {
        bitmap = bm;
        bitmapWidth = bitmap.getWidth();
    }

    public final void setMatrix(Matrix m) {
        matrix.set(m);
    }

    public final void scrollPage(boolean up) {
        // This is integer division, so a 1000-pixel view moves 250. onDraw later pulls the result
        // back into range.
        if (up) offsetY += getHeight() / 4;
        else offsetY -= (getHeight() / 4);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        scale = (float) getWidth() / bitmapWidth;
        // Keep the bitmap's vertical offset within the view
        if (offsetY > 0) offsetY = 0;
        // With a view 800 high and a bitmap 2000 high, offsetY stays within -1200..0. A bitmap 500
        // high gives a lower bound of 300, which overrides the first clamp, so the bitmap sits at
        // the bottom.
        if (bitmap != null && offsetY < getHeight() - bitmap.getHeight())
            offsetY = getHeight() - bitmap.getHeight();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, (int) ((getWidth() - bitmapWidth) / 2f), offsetY, paint);
        }
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
