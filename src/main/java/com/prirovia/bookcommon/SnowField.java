/*
 * Animates snowflakes inside a rectangle. loadBitmaps fills bitmaps with six scaled images. setup,
 * or setupWithBitmaps with caller images, rebuilds the flakes from a SnowConfig with random
 * position, direction, speed and spin. update moves each flake by its velocity times dt and wraps
 * it across the rectangle padded by its image size, and recycle frees flakes and bitmaps. setup
 * must come before update, and setup, update and loadBitmaps fail on null lists or bounds after
 * recycle.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Random;

public final class SnowField {
    /**
     * Passed as both size factors to loadResized, so it must be set before loadBitmaps.
     */
    float scale = 1.0f;
    /**
     * A float compared with an int counter, so a count of 2.5 makes 3 flakes (i = 0, 1, 2).
     */
    float flakeCount;
    float minSpeed;
    float maxSpeed;
    float angleMean;
    float angleSpread;
    boolean spinEnabled;
    ArrayList flakes;
    ArrayList bitmaps;
    Rect bounds;

    public SnowField() {
        bounds = new Rect();
        bitmaps = new ArrayList();
        flakes = new ArrayList();
    }

    /**
     * The null check covers calls after recycle has dropped the list.
     */
    private void releaseFlakes() {
        if (flakes == null) {
            return;
        }
        for (int i = 0; i < flakes.size(); i++)
        {
            ((Snowflake)flakes.get(i)).release();
            flakes.set(i, null);
        }

        flakes.clear();
    }

    /**
     * Only sno1 is probed and its stream closed at once. If it is missing, bitmaps stays empty and
     * a later setup with a nonzero count throws IndexOutOfBoundsException. A second call appends
     * six more images, but setup only uses the first six.
     */
    public void loadBitmaps() {
        // skip loading when the snowflake images are missing
    	try {
    	    ReaderState.appContext.getAssets().open("images/sno1.png").close();
    	} catch (Exception e) {
    	    return; // snowflake images not available
    	}
        BitmapLoader loader = new BitmapLoader();
        for (int i = 0; i < 6; i++)
        {
            String fileName = String.format("images/sno%d.png", i + 1);
            Bitmap img = loader.loadResized(ReaderState.appContext, fileName, scale, scale);
            bitmaps.add(img);
        }
    }

    /**
     * dt is capped at 0.1, so a long gap such as 0.5 moves flakes as if 0.1 had passed and they do
     * not jump far.
     */
    public void update(float dt) {
        if (dt > 0.1f)
        {
            dt = 0.1f;
        }
        for (int i = 0; i < flakeCount; i++) {
            Snowflake flake = (Snowflake)flakes.get(i);
            flake.x += flake.velocity.x * dt;
            // velocity.y is subtracted, so a positive cosine part lowers y; at angle 0 a flake
            // moves toward smaller y.
            flake.y += -flake.velocity.y * dt;

            // A flake that passes one padded edge reappears at the opposite one. The padding of
            // one image size lets it leave fully before it wraps. The limits are int Point fields,
            // so they are whole numbers.
            if (flake.x < flake.xBounds.x) {
                flake.x = flake.xBounds.y;
            }
            if (flake.x > flake.xBounds.y) {
                flake.x = flake.xBounds.x;
            }
            if (flake.y > flake.yBounds.y) {
                flake.y = flake.yBounds.x;
            }
            if (flake.y < flake.yBounds.x)
            {
                flake.y = flake.yBounds.y;
            }
            // rotation grows by spin times the capped dt; spin stays 0 on flakes made while spin
            // was off.
            if (spinEnabled) {
                flake.rotation += (flake.spin * dt);
            }
        }
    }

    /**
     * Rebuilds all flakes from cfg. It needs the six bitmaps from loadBitmaps, and it cannot run
     * after recycle because bounds is then null.
     */
    public void setup(SnowConfig cfg) {
        int i;
        Snowflake flake;

        // Old flakes are released first, so repeated setup calls do not pile up flakes.
        releaseFlakes();
        // Rect.set copies the values, so later changes to cfg.bounds do not move the field.
        bounds.set(cfg.bounds);

        flakeCount = cfg.count;
        angleMean = cfg.angle;
        angleSpread = cfg.angleSpread;
        minSpeed = cfg.minSpeed;
        maxSpeed = cfg.maxSpeed;
        spinEnabled = cfg.spinEnabled;

        Random r = new Random();

        for (i = 0; i < flakeCount; i++) {
            flake = new Snowflake(this);
            flakes.add(flake);

            // Flakes cycle through the six images: flake 7 uses index 1.
            flake.bitmapIndex = i % 6;
            flake.xBounds.x = bounds.left - ((Bitmap)bitmaps.get(flake.bitmapIndex)).getWidth();
            flake.xBounds.y = bounds.right + ((Bitmap)bitmaps.get(flake.bitmapIndex)).getWidth();
            flake.yBounds.x = bounds.top - ((Bitmap)bitmaps.get(flake.bitmapIndex)).getHeight();
            flake.yBounds.y = bounds.bottom + ((Bitmap)bitmaps.get(flake.bitmapIndex)).getHeight();
            // The negated image size is stored for use when drawing.
            flake.offsetX = -((Bitmap)bitmaps.get(flake.bitmapIndex)).getWidth();
            flake.offsetY = -((Bitmap)bitmaps.get(flake.bitmapIndex)).getHeight();

            // The start point is random inside the rectangle, with its offset truncated to an int.
            flake.x = bounds.left + (int)(r.nextFloat() * (bounds.right - bounds.left));
            flake.y = bounds.top + (int)(r.nextFloat() * (bounds.bottom - bounds.top));

            // The angle is drawn uniformly from mean minus spread up to mean plus spread in
            // degrees, then turned into radians with 3.1416 for pi. For example, mean 10, spread 5
            // and a draw of 0.5 give 10 degrees, about 0.1745.
            flake.angle = angleMean - angleSpread + angleSpread * 2 * r.nextFloat();
            flake.angle = flake.angle * 2.0f * 3.1416f / 360.0f;

            // Speed is uniform between minSpeed and maxSpeed. Sine feeds x and cosine feeds y, so
            // the angle is measured from the y axis and 90 degrees gives pure x motion.
            flake.speed = minSpeed + (maxSpeed - minSpeed) * r.nextFloat();
            flake.velocity.x = (float)(flake.speed * Math.sin(flake.angle));
            flake.velocity.y = (float)(flake.speed * Math.cos(flake.angle));

            // The sign is a coin flip, and the size is 360 / (2 * (1 + r)), from 180 down to just
            // over 90; r = 0.5 gives 120.
            if (spinEnabled) {
                if (r.nextFloat() - 0.5f > 0.0f) {
                    flake.spin = (360 / (2 * (1 + r.nextFloat())));
                }
                else {
                    flake.spin = (-360 / (2 * (1 + r.nextFloat())));
                }
            }
        }
    }

    /**
     * Same steps as setup, but the sizes come from sourceBitmaps, which is not stored in bitmaps,
     * so bitmapIndex points into the caller's list.
     */
    public void setupWithBitmaps(SnowConfig params, ArrayList sourceBitmaps) {
        int i;
        Snowflake flake;

        releaseFlakes();       
        bounds.set(params.bounds);

        flakeCount = params.count;
        angleMean = params.angle;
        angleSpread = params.angleSpread;
        minSpeed = params.minSpeed;
        maxSpeed = params.maxSpeed;
        spinEnabled = params.spinEnabled;

        Random r = new Random();

        for (i = 0; i < flakeCount; i++) {
            flake = new Snowflake(this);
            flakes.add(flake);

            // An empty sourceBitmaps with a nonzero count makes this modulo throw
            // ArithmeticException.
            flake.bitmapIndex = i % sourceBitmaps.size();
            flake.xBounds.x = bounds.left - ((Bitmap)sourceBitmaps.get(flake.bitmapIndex)).getWidth();
            flake.xBounds.y = bounds.right + ((Bitmap)sourceBitmaps.get(flake.bitmapIndex)).getWidth();
            flake.yBounds.x = bounds.top - ((Bitmap)sourceBitmaps.get(flake.bitmapIndex)).getHeight();
            flake.yBounds.y = bounds.bottom + ((Bitmap)sourceBitmaps.get(flake.bitmapIndex)).getHeight();
            flake.offsetX = -((Bitmap)sourceBitmaps.get(flake.bitmapIndex)).getWidth();
            flake.offsetY = -((Bitmap)sourceBitmaps.get(flake.bitmapIndex)).getHeight();

            flake.x = bounds.left + (int)(r.nextFloat() * (bounds.right - bounds.left));
            flake.y = bounds.top + (int)(r.nextFloat() * (bounds.bottom - bounds.top));

            flake.angle = angleMean - angleSpread + angleSpread * 2 * r.nextFloat();
            flake.angle = flake.angle * 2.0f * 3.1416f / 360.0f;

            flake.speed = minSpeed + (maxSpeed - minSpeed) * r.nextFloat();
            flake.velocity.x = (float)(flake.speed * Math.sin(flake.angle));
            flake.velocity.y = (float)(flake.speed * Math.cos(flake.angle));

            if (spinEnabled) {
                if (r.nextFloat() - 0.5f > 0.0f) {
                    flake.spin = (360 / (2 * (1 + r.nextFloat())));
                }
                else {
                    flake.spin = (-360 / (2 * (1 + r.nextFloat())));
                }
            }
        }
    }

    /**
     * Drops bounds and the flakes, and recycles every non-null bitmap in bitmaps. Lists passed to
     * setupWithBitmaps are not touched. The null checks make a second call harmless.
     */
    public void recycle() {
        bounds = null;
        if (flakes != null)
        {
            for (int i = 0; i < flakes.size(); i++)
            {

                ((Snowflake)flakes.get(i)).release();
                flakes.set(i, null);
            }


            flakes.clear();
            flakes = null;

        }

        // Bitmap.recycle frees each image's pixel memory, so those images cannot be drawn
        // afterwards.
        if (bitmaps != null)
        {
            for (int j = 0; j < bitmaps.size(); j++)
            {

                if (bitmaps.get(j) != null)
                {
                    ((Bitmap)bitmaps.get(j)).recycle();
                }
                bitmaps.set(j, null);
            }


            bitmaps.clear();
            bitmaps = null;
        }
    }
}
