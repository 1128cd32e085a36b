/*
 * Reads image assets into memory, restores their scrambled first 1000 bytes, and decodes them with
 * BitmapFactory. Each public method applies its own resizing rule. Most first do a bounds-only
 * decode to set scaleX and scaleY to screen size over image size. Every call overwrites width,
 * height and the scale fields, so one instance reflects only its latest load.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;

import java.io.IOException;
import java.io.InputStream;

// Interface to the Android bitmap loading routines.
// Handles loading bitmaps from assets, decompressing them.
// also handles scaling bitmaps to the proper screen size.

public final class BitmapLoader {
	int width;
	int height;
	public float scale;
	/**
	 * These are screen size over decoded image size: a 480-wide screen and a 960-wide image give
	 * 0.5.
	 */
	public float scaleX;
	public float scaleY;

	public BitmapLoader() {
		width = 0;
		height = 0;
		scale = 1.0f;
		scaleX = scaleY = 1.0f;
	}

    // Unscrambles the first 1000 bytes of an asset in place
    private static void xorBytes(byte[] bytes) {
		// XOR key 1
		String k1 = "furjm57vngkqirm5ksm14mnPJ41fh";
		// XOR key 2
		String k2 = "1541f4r5ew4&4#$!";
		byte[] key1 = k1.getBytes();
		byte[] key2 = k2.getBytes();
		int key1Length = k1.length();
		int key2Length = k2.length();
        // Only the first min(length, 1000) bytes change, and the rest is used as stored. An empty
        // array skips the loop.
        int lim = (bytes.length < 1000) ? bytes.length : 1000;
        int key1Pos = 0;
        int key2Pos = 0;
		// Each key keeps its own index, which wraps at its own length. XOR is its own inverse, so
		// running this twice restores the input.
		for (int i = 0; i < lim; ++i) {
		    bytes[i] = (byte)(bytes[i] ^ key1[key1Pos++] ^ key2[key2Pos++]);
		    if (key1Pos == key1Length) key1Pos = 0;
		    if (key2Pos == key2Length) key2Pos = 0;
		}
    }

	public Bitmap loadBitmap(Context ctx, String path) {
		Bitmap bitmap = null;
		try {
			// The asset is buffered into an array so its prefix can be restored in place before
			// decoding.
			InputStream is = ctx.getAssets().open(path);

			int length = is.available();
			byte[] data = new byte[length];
			is.read(data, 0, length);
			is.close();

			xorBytes(data);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			try {
				// The bounds pass fills outWidth and outHeight without allocating pixels, so the
				// ratios are known before the full decode.
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
				int h = options.outHeight;
				int w = options.outWidth;

				scaleX = (float) BookPager.screenWidth / w;
				scaleY = (float) BookPager.screenHeight / h;

				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);

			} catch (OutOfMemoryError err) {
				// The bounds pass leaves bitmap null, so running out of memory here returns null.
				return bitmap;
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} catch (IOException e) {
		}

		return bitmap;
	}

	public Bitmap loadScaled(Context ctx, String path, float factor) {
		Bitmap bitmap = null;
		try {
			InputStream is = ctx.getAssets().open(path);
			int length = is.available();
			byte[] data = new byte[length];
			is.read(data, 0, length);
			is.close();

			xorBytes(data);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			try {
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
				int h = options.outHeight;
				int w = options.outWidth;

				scaleX = (float) (BookPager.screenWidth) / w;
				scaleY = (float) (BookPager.screenHeight) / h;

				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);

			} catch (OutOfMemoryError err) {
				return bitmap;
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();

			// With a 512-wide screen, a 1024-wide image and factor 1, useScale starts at 0.5.
			this.scale = factor;
			float useScale = scale;
			useScale *= (float)(BookPager.screenWidth) / (float)width;

			// This caps the target width near 2048 pixels. A 1280 screen with factor 2 gives 2560,
			// so useScale is multiplied by 2048/2560 - 0.01 = 0.79.
			if (BookPager.screenWidth * this.scale > 2048.0f) {
				useScale *= ((2048.0f / (BookPager.screenWidth * this.scale)) - 0.01f);
			}

			if (useScale > 0.99)
				useScale = 0.99f;

			// Estimates the scaled size at 2 bytes per pixel, as in RGB_565: a 1000x800 image at
			// 0.5 gives 400000.
			int byteCount = (int)(bitmap.getWidth() * useScale * bitmap.getHeight() * useScale);
			byteCount *= 2;
			// When frameDelayMs is under 32, exceeding 11500000 bytes of native heap forces 0.5.
			// Then scale is rewritten relative to the screen-width fit.
			if (ReaderState.frameDelayMs < 32L) {
				if (Debug.getNativeHeapAllocatedSize() + byteCount > 11500000L) {
					useScale = 0.5f;
				}
				this.scale = useScale / ((float)BookPager.screenWidth / (float)width);
			}
			Bitmap scaledBitmap;
			try {
				scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * useScale),
					(int) (bitmap.getHeight() * useScale), true);
			} catch (OutOfMemoryError err) {
				bitmap.recycle();
				return null;
			}
			// createScaledBitmap may return its input, so the source is recycled only if a new
			// bitmap was made.
			if (scaledBitmap != bitmap)
				bitmap.recycle();

			width = scaledBitmap.getWidth();
			height = scaledBitmap.getHeight();
			return scaledBitmap;
		} catch (IOException e) {
		}
		return bitmap;
	}

	public Bitmap loadResized(Context ctx, String path, float factorx, float factory) {
		Bitmap bitmap = null;
		AlertDialog dlg;

		try {
			InputStream is = ctx.getAssets().open(path);
			int length = is.available();
			byte[] data = new byte[length];
			is.read(data, 0, length);
			is.close();

			xorBytes(data);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			// "indexOf > 0" means ".png" appears after the first character. Such images keep alpha
			// with ARGB_8888.
			if (path.indexOf(".png") > 0)
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				options.inPreferredConfig = Bitmap.Config.RGB_565;

			// Factors multiply the decoded size, so 0.5 and 0.5 halve each side. Exactly 1 on both
			// axes skips the resize.
			if (factorx != 1.0f || factory != 1.0f) {
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
				int h = options.outHeight;
				int w = options.outWidth;

				scaleX = (float) BookPager.screenWidth / w;
				scaleY = (float) BookPager.screenHeight / h;

				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factorx),
					(int) (bitmap.getHeight() * factory), true);

				if (scaledBitmap != bitmap)
					bitmap.recycle();

				bitmap = scaledBitmap;
			} else {
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
				int h = options.outHeight;
				int w = options.outWidth;

				scaleX = (float) BookPager.screenWidth / w;
				scaleY = (float) BookPager.screenHeight / h;

				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} catch (IOException e) {
			// For a missing asset, an OK dialog naming the path is stored in
			// BookPager.errorDialog, and null is returned.
			dlg = new AlertDialog.Builder(ReaderState.appContext).create();
			BookPager.errorDialog = dlg;
			dlg.setTitle("Image File Not Found");
			dlg.setMessage(path);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new NoOpClickListener(this));
		}

		return bitmap;
	}

	public Bitmap loadWithOptions(Context ctx, String path, boolean fitScreen, boolean rgb565) {
		Bitmap bitmap = null;
		try {
			InputStream is = ctx.getAssets().open(path);
			int length = is.available();
			byte[] data = new byte[length];
			is.read(data, 0, length);
			is.close();

			xorBytes(data);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			// RGB_565 is forced when rgb565 is true and for the startup image, whatever its
			// extension.
			if (!rgb565 && path.indexOf(".png") > 0 && !path.equals("images/ombook_startup.png"))
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				options.inPreferredConfig = Bitmap.Config.RGB_565;

			// fitScreen stretches the image to exactly the screen size, ignoring aspect ratio.
			if (fitScreen) {
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
				int h = options.outHeight;
				int w = options.outWidth;

				scaleX = (float) BookPager.screenWidth / w;
				scaleY = (float) BookPager.screenHeight / h;

				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);

				Bitmap scaledBitmap;
				try {
					scaledBitmap = Bitmap.createScaledBitmap(bitmap, BookPager.screenWidth,
						BookPager.screenHeight, true);
				}
				catch (OutOfMemoryError err) {
					bitmap.recycle();
					return null;
				}

				if (scaledBitmap != bitmap)
					bitmap.recycle();
				bitmap = scaledBitmap;

			} else {
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
				int h = options.outHeight;
				int w = options.outWidth;

				scaleX = (float) BookPager.screenWidth / w;
				scaleY = (float) BookPager.screenHeight / h;

				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
			}

			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} catch (IOException e) {
		}

		return bitmap;
	}

	public Bitmap loadToSize(Context ctx, String path, float w, float h) {
		Bitmap bitmap = null;
		AlertDialog dlg;

		try {
			InputStream is = ctx.getAssets().open(path);
			int length = is.available();
			byte[] data = new byte[length];
			is.read(data, 0, length);
			is.close();

			xorBytes(data);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			if (path.indexOf(".png") > 0)
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				options.inPreferredConfig = Bitmap.Config.RGB_565;

			// There is no bounds pass here, so scaleX and scaleY keep the previous load's values.
			bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);

			// sx times the width gives back w, so nw is w truncated. A target of 0.4 becomes 0 and
			// is raised to 1.
			float sx = w / bitmap.getWidth();
			float sy = h / bitmap.getHeight();

			int nw = (int)(sx * bitmap.getWidth());
			int nh = (int)(sy * bitmap.getHeight());
			if (nw == 0) nw = 1;
			if (nh == 0) nh = 1;

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, true);

			if (scaledBitmap != bitmap)
				bitmap.recycle();
			bitmap = scaledBitmap;

			width = bitmap.getWidth();
			height = bitmap.getHeight();
		} catch (IOException e) {
			dlg = new AlertDialog.Builder(ReaderState.appContext).create();
			BookPager.errorDialog = dlg;
			dlg.setTitle("Image File Not Found");
			dlg.setMessage(path);
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new NoOpClickListener(this));
		}

		return bitmap;
	}
}
