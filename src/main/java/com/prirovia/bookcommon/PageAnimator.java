/*
 * Holds one animated page element: a normal and a highlighted bitmap, design-space geometry scaled
 * to the screen, and timers for path motion, ping-pong oscillation and keyframed alpha. Call
 * setTransform before loadBitmap, since loadBitmap divides the screen-scaled bounds by the loaded
 * size. Per-frame methods take the milliseconds since the last frame and advance their own fields,
 * so calling one twice in a frame advances it twice.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.animation.Interpolator;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PageAnimator {
	private PointF designSize;
	public PointF position;
	public PointF dragEnd;
	private BitmapLoader loader;

	String assetName;
	/**
	 * This is the pixel size of the loaded bitmap, or the target size given to loadFromAssets, and
	 * stays 0 until a load succeeds.
	 */
	public int width;
	public int height;

	/**
	 * setActive sets this when highlighting a sub-book button and never clears it.
	 */
	boolean subBookActive;
	/**
	 * These give the range and seconds per sweep for interpolateOscillation, while forward and
	 * elapsed track its direction and position.
	 */
	int minValue;
	int maxValue;
	float period;
	boolean forward;
	float elapsed;
	PointF scaleFactor;
	PointF touchPoint;
	public Rect bounds;

	PointF rawScale;

	float spinTime;
	float flashSpinSpeed;
	boolean visible;
	boolean running;
	public boolean active;
	Canvas activeCanvas;
	Canvas normalCanvas;
	public Bitmap activeBitmap;
	public Bitmap normalBitmap;
	Paint activePaint;
	Paint normalPaint;
	public Path forwardPath;
	public Path backPath;
	public PathMeasure forwardMeasure;
	public PathMeasure backMeasure;
	boolean spinReversed;
	public ButtonAction buttonAction;
	public AnimationState button;
	float flashDelay;

	public ButtonHotspot hotspot;
	String flashSound;

	/**
	 * A value of -1 means not started. pointAlongPath treats its first call as zero elapsed time.
	 */
	public long startTime;
	public long firstTime;

	public float originX;
	public float pathLength;
	public float backPathLength;

	public float posX;
	public float posY;
	float flashTime;
	float flashAngle;
	float offsetX;
	float offsetY;
	float rotation;
	int alphaPulseTo;
	int alphaPulseFrom;
	float minScale;
	float scaleStep;
	public float swingTime;

	float swingAngle;
	float swingPeriod;
	boolean swingForward;
	float alphaPulsePeriod;
	float alphaPulseTime;
	boolean alphaPulseRising;
	float pulsePeriod;
	float pulsePeakScale;
	float pulseBaseScale;
	float pulseTime;
	boolean pulseGrowing;

	Interpolator interpolator;
	int flashMaxAlpha;
	int flashAlpha;
	int keyIndex;
	boolean inPhase;
	float keyElapsed;
	float spinPeriod;

	/**
	 * These are parallel lists of Float for computeAlpha: the value, scaled by 255 on output, then
	 * the hold time and transition time in seconds per key.
	 */
	public List alphaValues;
	public List alphaTimes;
	public List alphaDurations;
	public List alphaSteps;

	long lastFrameTime;
	public float speedFactor;

	/**
	 * The fraction of forwardPath covered, which wraps past 1. speedFactor is the number of
	 * seconds per lap.
	 */
	public float progressX;
	public float startOffset;

	boolean flashStarted;

	boolean ovalHit;
	boolean flashes;
	boolean flashing;

	boolean highlighted;

	public PageAnimator() {
		active = true;
		subBookActive = false;
		startTime = -1;
		width = 0;
		height = 0;

		firstTime = -1;

		elapsed = 0.0f;
		forward = true;
		swingForward = true;
		alphaPulseRising = true;
		pulseGrowing = true;
		running = true;
		keyIndex = 0;
		inPhase = true;
		spinPeriod = 0.0f;
		keyElapsed = 0.0f;
		lastFrameTime = -1;
		spinTime = 0.0f;
		spinReversed = true;
		flashDelay = 0.0f;

		flashSound = "";
		flashSpinSpeed = 450.0f;

		flashMaxAlpha = 255;
		flashAlpha = 0;

		flashStarted = false;

		bounds = new Rect();
		touchPoint = new PointF();
		scaleFactor = new PointF();
		designSize = new PointF();
		position = new PointF();
		dragEnd = new PointF();
		rawScale = new PointF();
		rawScale.x = rawScale.y = 1.0f;

		scaleFactor.x = scaleFactor.y = 1;
		loader = new BitmapLoader();

		highlighted = false;
		if (normalBitmap != null) normalBitmap.recycle();
		normalBitmap = null;
		if (activeBitmap != null) activeBitmap.recycle();
		activeBitmap = null;
		buttonAction = ButtonAction.BUTTONACTION_NONE;
		progressX = 0.0f;
		startOffset = 0.0f;
		flashDuration = 1.75f;
	}

    // Unscrambles the first 1000 bytes of an asset in place
    static void xorBytes(byte[] bytes) {
		// XOR key 1
		String k1 = "furjm57vngkqirm5ksm14mnPJ41fh";
		// XOR key 2
		String k2 = "1541f4r5ew4&4#$!";
		byte[] key1 = k1.getBytes();
		byte[] key2 = k2.getBytes();
		int key1Length = k1.length();
		int key2Length = k2.length();
        int lim = (bytes.length < 1000) ? bytes.length : 1000;
        int key1Pos = 0;
        int key2Pos = 0;
		for (int i = 0; i < lim; ++i) {
		    bytes[i] = (byte)(bytes[i] ^ key1[key1Pos++] ^ key2[key2Pos++]);
		    if (key1Pos == key1Length) key1Pos = 0;
		    if (key2Pos == key2Length) key2Pos = 0;
		}
    }

	public PointF pointAlongPath(long millies) {
		if (firstTime == -1) {
			firstTime = 0;
			millies = 0;
		}
		// With speedFactor 4 and a 500 ms tick, progress grows by 0.125.
		progressX += millies / (speedFactor * 1000.0f);
		if (progressX > 1.0f)
			progressX -= 1.0f;

		float dist = progressX * pathLength;

		float pos[] = new float[2];
		float tan[] = new float[2];
		forwardMeasure.getPosTan(dist, pos, tan);

		PointF p = new PointF();

		p.x = pos[0] - originX;
		p.y = pos[1];
		return p;
	}

	float flashDuration;

	/**
	 * Afterwards, drawing, loading and timing methods would meet null fields, so the object must
	 * be discarded.
	 */
	public void release() {
		bounds = null;
		touchPoint = null;
		scaleFactor = null;
		designSize = null;
		position = null;
		dragEnd = null;
		rawScale = null;
		loader = null;
		forwardPath = null;
		forwardMeasure = null;
		backPath = null;
		backMeasure = null;

		if (normalBitmap != null) normalBitmap.recycle();
		normalBitmap = null;
		if (activeBitmap != null) activeBitmap.recycle();
		activeBitmap = null;
		assetName = null;
		button = null;
		hotspot = null;
		interpolator = null;
		alphaValues = null;
		alphaTimes = null;
		alphaDurations = null;
		alphaSteps = null;
		if (normalPaint != null) normalPaint = null;
		if (activePaint != null) activePaint = null;
		if (normalCanvas != null) normalCanvas = null;
		if (activeCanvas != null) activeCanvas = null;
	}

	public void loadFromAssets(Context ctx, String path, int w, int h, boolean activeState) {
		scaleFactor.x = scaleFactor.y = 1;

		assetName = new String(path);
		Bitmap bm = null;
		try {
			InputStream is = ctx.getAssets().open(assetName);
			int length = is.available();
			byte[] data = new byte[length];
			is.read(data, 0, length);
			is.close();

			xorBytes(data);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			if (assetName.indexOf(".png") > 0 && !assetName.equals("images/ombook_startup.png"))
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				options.inPreferredConfig = Bitmap.Config.RGB_565;

			bm = BitmapFactory.decodeByteArray(data, 0, length, options);

			// Any failure returns with no bitmap assigned and width and height unchanged.
			if (bm == null)
				return;
		} catch (IOException e) {
			return;
		} catch (Exception e) {
			return;
		}

		width = w;
		height = h;

		// The decoded image is stretched into a new w by h bitmap of the same config for the
		// chosen slot. The decoded copy is then recycled.
		if (!activeState) {
			normalBitmap = Bitmap.createBitmap(w, h, bm.getConfig());
			normalCanvas = new Canvas(normalBitmap);
			normalPaint = new Paint();
			normalPaint.setFilterBitmap(true);
			normalCanvas.drawBitmap(bm, null, new Rect(0, 0, w, h), normalPaint);
		} else {
			activeBitmap = Bitmap.createBitmap(w, h, bm.getConfig());
			activeCanvas = new Canvas(activeBitmap);
			activePaint = new Paint();
			activePaint.setFilterBitmap(true);
			activeCanvas.drawBitmap(bm, null, new Rect(0, 0, w, h), activePaint);
		}
		bm.recycle();
	}

	public void loadBitmap(Context ctx, String path, boolean activeState) {
		assetName = new String(path);
		// Size comes from the normal bitmap when one exists, even if the active one was just
		// loaded.
		if (!activeState)
			normalBitmap = loader.loadWithOptions(ctx, assetName, false, false);
		if (activeState)
			activeBitmap = loader.loadWithOptions(ctx, assetName, false, false);

		if (normalBitmap != null) {
			width = normalBitmap.getWidth();
			height = normalBitmap.getHeight();

		} else if (activeBitmap != null) {
			width = activeBitmap.getWidth();
			height = activeBitmap.getHeight();
		}

		// A bounds width of 200 over a 100-wide bitmap gives 2. If nothing has loaded and width is
		// 0, the float division gives infinity or NaN instead of throwing.
		scaleFactor.x = (float)(bounds.right - bounds.left) / (float)width;
		scaleFactor.y = (float)(bounds.bottom - bounds.top) / (float)height;

	}

	public void drawOn(Canvas canvas, float x, float y, Paint paint) {
		if (activeBitmap != null && highlighted)
			canvas.drawBitmap(activeBitmap, x, y, paint);
		else if (normalBitmap != null)
			canvas.drawBitmap(normalBitmap, x, y, paint);
	}


	public void setTransform(PointF designSize, PointF designPosition, Rect designBounds) {
		// The arguments are copied by value, so later changes by the caller do not move this
		// element.
		this.designSize.set(designSize);
		position.set(designPosition);
		bounds.left = designBounds.left;
		bounds.right = designBounds.right;
		bounds.top = designBounds.top;
		bounds.bottom = designBounds.bottom;

		// A 1024x768 design on a 2048x1536 screen gives 2, so a bounds left of 100 becomes 200.
		rawScale.x = BookPager.screenWidth / designSize.x;
		rawScale.y = BookPager.screenHeight / designSize.y;

		bounds.left = (int)(bounds.left * rawScale.x);
		bounds.right = (int)(bounds.right * rawScale.x);
		bounds.top = (int)(bounds.top * rawScale.y);
		bounds.bottom = (int)(bounds.bottom * rawScale.y);

		position.x *= rawScale.x;
		position.y *= rawScale.y;

		dragEnd.set(position);
	}

	public void setActive(boolean newActive) {
		highlighted = newActive;

		if (highlighted && button != null && button.action == ButtonAction.BUTTONACTION_SUBBOOK)
			subBookActive = true;
	}

	int interpolateOscillation(long tick) {
		if (forward)
			elapsed += tick / 1000.0f;
		else
			elapsed -= tick / 1000.0f;

		// Overshoot is reflected. With period 2, elapsed 1.9 and a 300 ms tick, elapsed reaches
		// 2.2, becomes 1.8 moving backward, and maxValue is returned. Below zero, the sign flips
		// and direction turns forward.
		float percent = elapsed / period;
		if (percent > 1.0f) {
			float overage = elapsed - period;
			elapsed = period - overage;
			forward = false;
			percent = 1;
		}
		if (percent < 0.0f) {
			elapsed = -elapsed;
			forward = true;
			percent = 0;
		}

		int value = minValue;
		value += (int)(percent * (maxValue - minValue));

		return value;
	}

	public Bitmap getCurrentBitmap() {
		// Highlighting without an active bitmap falls back to normal. The active bitmap is never
		// returned unless highlighted.
		if (activeBitmap != null && highlighted)
			return activeBitmap;

		if (normalBitmap != null && highlighted)
			return normalBitmap;

		if (normalBitmap != null && !highlighted)
			return normalBitmap;

		return null;
	}

	int computeAlpha(long tick) {
		// Each key holds its value for alphaTimes seconds, then moves toward the next key over
		// alphaDurations seconds, wrapping to key 0 after the last. An empty list throws on get.
		int keyCount = alphaValues.size();
		int start, end;
		float alpha, percent;

		if (keyIndex == keyCount)
			keyIndex = 0;

		start = keyIndex;
		end = start + 1;
		if (end == keyCount)
			end = 0;

		alpha = (Float)alphaValues.get(start);
		float nextAlpha = (Float)alphaValues.get(end);

		if (inPhase)
			percent = 0;
		else {
			percent = keyElapsed / (Float) alphaDurations.get(start);
		}

		if (percent < 0.0f)
			percent = 0;

		// On a phase change, keyElapsed restarts at zero and this tick is dropped. keyIndex
		// advances only after a transition.
		if ((inPhase && keyElapsed > (Float)alphaTimes.get(start)) || (!inPhase && percent > 1.0f)) {
			if (!inPhase)
				keyIndex++;
			inPhase = !inPhase;
			keyElapsed = 0;
		} else
			keyElapsed += tick / 1000.0f;

		if (percent > 1.0f)
			percent = 1.0f;

		// Values 0 and 1 with a 2 s transition at keyElapsed 1 give percent 0.5 and 127 after
		// scaling.
		alpha += percent * (nextAlpha - alpha);

		int ialpha = (int)(alpha * 255);

		if (ialpha < 0)
			ialpha = 0;
		if (ialpha > 255)
			ialpha = 255;

		return ialpha;
	}
}
