/*
 * Animates one word tile from a book page. setWord loads the word's text, sound, colours, font and
 * bounds from a page element, and must run first, because initPosition relies on the paint, text,
 * font size and stroke width it sets. initPosition then fixes the start and end positions, clamps
 * them to the canvas and sets pending. On each tick, advance adds to the timers, and drawFrame
 * draws the bitmap as it moves, scales and rotates into place, then holds, then fades out.
 * timeDelta arrives in milliseconds, while elapsed, holdTime and fadeElapsed are kept in seconds
 * and delay stays in milliseconds.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public final class AnimatedText
{
   	float		   scale;
	String		   key;
	String		   text;
	String		   highlight;
  	String		   fontName		= "";
	String		   sound;
	Typeface	   typeface;
	Paint		   paint;
	Paint	       strokePaint	= new Paint();
	Bitmap		   bitmap;
  	public Rect	   bounds;
  	public float   holdLimit;
	float		   startX;
	float		   startY;
	float		   finalX;
	float		   finalY;
	float		   fadeElapsed;
	float		   elapsed;
	float		   rotation;
	float		   holdTime;
	float		   strokeWidth;
	float		   textWidth;
	float		   textHeight;
	float		   descent;
	float		   fontSize;
	float		   baseTextSize;
  	public float   delay 		= 0.0f;
	float		   duration		= ReaderState.wordDuration;
	/**
	 * A value of -1 means no fixed sound time, so drawFrame works out the trigger from delay
	 * instead.
	 */
	float		   soundTime	= -1.0f;
	float		   soundOffset	= 0.0f;	
	float		   minScale		= 1.0f;	
	/**
	 * The inverse of the shrink initPosition applies to words too wide for the screen. drawFrame
	 * multiplies the start scale by it so the tile starts at its unshrunk size.
	 */
	float		   scaleFactor = 1.0f;	
	/**
	 * Extra width fraction added to textWidth after measuring; 0.06 turns a 200-pixel word into
	 * 212.
	 */
	float		   padRatio = 0.06f;
	public float   textSize;
	public float   alpha = 1.0f;
	public List    selection = new ArrayList();
	private int    canvasWidth;
	private int    canvasHeight;
	int			   fillColor;
	int			   strokeColor;
	boolean		   italic 		= false;
  	boolean		   fading;
  	boolean		   pending;
	boolean		   spaceChar	= false;
	boolean		   holding;
  	boolean		   soundPlayed	= false;
  	boolean		   silent		= false;
  	boolean		   fromWord;
  	boolean		   noBitmap;
	DecelerateInterpolator interpolator;
	
	/**
	 * Releases the bitmap and drops every reference, including the selection list. The object
	 * cannot be used again after this call.
	 */
	public final void recycle()
	{
		bounds		= null;
		paint		= null;
		typeface	= null;
		if (bitmap != null)
			bitmap.recycle();
		bitmap		= null;
		strokePaint	= null;
		interpolator = null;
		
		for (int i = 0; i < selection.size(); i++)
			selection.set(i, null);
		
		selection.clear();
		selection = null;
	}

	/**
	 * For non-italic words the typeface is wordTypeface, or else the default font taken from
	 * ReaderState.fontCache. On a cache miss it is loaded from assets and added to the cache.
	 * Italic words keep the typeface setWord chose.
	 */
	public final void initPosition(int width, int height, float wordX, float wordY, Typeface wordTypeface, float tapX, float tapY, boolean fromWord)
	{
		canvasWidth  = width;
		canvasHeight = height;
		finalX = tapX;
		finalY = tapY;
		
		if (!italic)
		{
			// Resolve the typeface if none was given
			if (wordTypeface == null)
			{
				String fontPath  = "fonts/";
				fontPath = fontPath.concat(ReaderState.defaultFontName).concat(".ttf");
				
				int i = 0;
			    while (i < ReaderState.fontCache.size())
			    {
			    	if (ReaderState.defaultFontName.equals(((FontEntry) ReaderState.fontCache.get(i)).name))
			    	{
			    		typeface = ((FontEntry) ReaderState.fontCache.get(i)).typeface;
			    		break;
			    	}
			    	
			    	i++;
			    }
		    			
				// The loop only reaches the end of the cache when no entry matched.
				if (i == ReaderState.fontCache.size())
				{
					FontEntry fontEntry  = new FontEntry();
					typeface = Typeface.createFromAsset(ReaderState.appContext.getAssets(), fontPath);
					fontEntry.name = ReaderState.defaultFontName;
					fontEntry.typeface = typeface;
					ReaderState.fontCache.add(fontEntry);
				}
			}
			else
				typeface = wordTypeface;
		}
		
		this.fromWord = fromWord;
		
		if (fromWord)
		{
			startX = wordX;
			startY = wordY;	
		}
		else
		{
			startX = tapX;
			startY = tapY;
		}
		
		paint.setTypeface(typeface);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextSize(fontSize);

		// Shrinks the text to fit within 85% of the screen width. With a 720-pixel screen the
		// limit is 612; a 900-pixel word gives a ratio of 0.68, so fontSize and strokeWidth are
		// multiplied by 0.68 and scaleFactor becomes about 1.47.
		if (fromWord)
		{
			// Reduce text size to ensure fit within window margins
			textWidth = paint.measureText(text, 0, text.length()) + strokeWidth * 4.0f;
			
			if (textWidth > (0.85f * BookPager.screenWidth))
			{
				fontSize *= ((0.85f * BookPager.screenWidth) / textWidth);
				scaleFactor = 1.0f	/ ((0.85f * BookPager.screenWidth) / textWidth);
				strokeWidth *= ((0.85f * BookPager.screenWidth) / textWidth);
				paint.setTextSize(fontSize);
				paint.setStrokeWidth(strokeWidth);
				textWidth = paint.measureText(text, 0, text.length()) + strokeWidth * 4.0f;			
			}
			
			Paint.FontMetrics fm  = paint.getFontMetrics();
			// Centres the end position on the tap point.
			finalX -= textWidth / 2.0f;
			textHeight = fm.descent - fm.ascent;
			finalY -= textHeight / 2.0f;
	        descent = fm.descent;
	        
	        // Moves the start up by the part of the text height above the descent, scaled by
	        // tileStartScale, because the tile starts drawn at that scale.
	        float drift = ReaderState.tileStartScale * (textHeight - descent);
	        startY -= drift;

	        if (text.equals(" ") && (ReaderState.leftLimit > 0.0f))
	        	spaceChar = true;
		}
		else
		{
			// With no source word the tile grows in place. The start is centred using the
			// base-size metrics and the end using the display-size metrics, so both stay centred
			// on the tap.
			finalX = startX;
			finalY = startY;
			
			// Measure at the base text size
			paint.setTextSize(baseTextSize);
		    textWidth = paint.measureText(text, 0, text.length()) + strokeWidth * 4.0f;
			Paint.FontMetrics fm  = paint.getFontMetrics();
			textHeight = fm.descent - fm.ascent;
			
			startX -= textWidth / 2.0f;
			startY -= textHeight / 2.0f;
			
			// Measure at the display font size
			paint.setTextSize(fontSize);
			
			textWidth = paint.measureText(text, 0, text.length()) + strokeWidth * 4.0f;
			if (textWidth > (0.85f * BookPager.screenWidth))
			{
				fontSize *= ((0.85f * BookPager.screenWidth) / textWidth);
				paint.setTextSize(fontSize);
				textWidth = paint.measureText(text, 0, text.length()) + strokeWidth * 4.0f;			
			}
			
			fm  = paint.getFontMetrics();
			textHeight = fm.descent - fm.ascent;
	        descent = fm.descent;
			finalX -= textWidth / 2.0f;
			finalY -= textHeight / 2.0f;
		}
		
		textWidth *= 1.0f + padRatio;

		// The right-edge clamp runs before the left one, so a word wider than the canvas ends up
		// pinned to the left margin.
		if (finalX > (canvasWidth - (textWidth + ReaderState.wordMargin)))
			finalX =  canvasWidth - (textWidth + ReaderState.wordMargin);
		
		if (finalX < ReaderState.wordMargin)
			finalX = ReaderState.wordMargin;
		
		// Keeps the tile between half a text height from the top and one and a half from the
		// bottom. With a canvas height of 480 and a text height of 40, finalY is limited to
		// 20..420.
		if (finalY > (canvasHeight - (1.5f * textHeight)))
			finalY = canvasHeight - (1.5f * textHeight);
				
		if (finalY < (0.5f * textHeight))
			finalY = (0.5f * textHeight);
		
		holding = false;
		holdTime = 0.0f;
		fading = false;
		fadeElapsed = 0.0f;
		rotation = 0.0f;

		// Ensure minimum final rotation
		while (Math.abs(rotation) < 2.0f)
			rotation = ((float)Math.random() - 0.5f) * 20.0f;	
	
		elapsed = 0.0f;
		// Starts the move phase. elapsed only advances once a bitmap is attached and noBitmap is
		// cleared.
		pending = true;
		noBitmap = true;
		interpolator = new DecelerateInterpolator();
	}
	
	/**
	 * Reads the word, sound time and highlight from the page element at elementIndex. fontSize is
	 * the base size divided by tileStartScale, capped at a third of the display height. If the
	 * font is not in fontCache it comes from BookPager.loadTypeface and is not added to the cache
	 * here. pending is left false, so nothing animates until initPosition runs.
	 */
	public final void setWord(final BookPage  page, 
			                  final int       elementIndex,
			                  final String    key, 
			                  float           delay, 
			                  final String    sound, 
			                  final float     duration,
			                  final int       fillColor,
                              final int       strokeColor,
                              final boolean   silent)
	{
		this.silent = silent;
		this.key = key;
  		this.delay = delay;
		this.sound = sound;
		this.duration = duration;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
  		// The stroke width follows the page's horizontal scale.
  		this.strokeWidth = ReaderState.wordStrokeWidth * page.pageInfo.scale.x;
		
  		this.text = ((PageElement) page.pageInfo.regions.get(elementIndex)).word;
		this.soundTime = ((PageElement) page.pageInfo.regions.get(elementIndex)).soundTime;
		this.highlight = ((PageElement) page.pageInfo.regions.get(elementIndex)).highlight;

		// Get Text Parameters
		this.baseTextSize = page.text.size;
		// A page text size below 1 falls back to 27 scaled to the screen width; a 1080-pixel
		// screen gives 40.5.
		if (baseTextSize < 1.0f)
			baseTextSize = 27.0f * (BookPager.screenWidth / 720.0f);
		this.fontSize = baseTextSize / ReaderState.tileStartScale;
		
		if (fontSize > (ReaderState.displayHeight / 3))
			fontSize = (ReaderState.displayHeight / 3);
		
		textSize = baseTextSize;

		// Create a new Paint for this word
		paint = new Paint();

		// Resolve Typeface for caption words
		if (page.text.font.typeface == null)
			this.fontName = ReaderState.defaultFontName;
		else
			this.fontName = page.text.font.name;
		
		if ((fontName != null) && fontName.equals("helvetica"))
            // Compensate for incorrect naming scheme.
            fontName = "helveticaneue";
			
		// Set italic value and compensate for font naming scheme
		if (((PageElement) page.pageInfo.regions.get(elementIndex)).isItalic)
		{
			italic = true;
			
			if (fontName.equals("timesnewromanpsmt") || fontName.equals("timesnewromanps_boldmt"))
			{
				if (fontName.equals("timesnewromanpsmt"))
					fontName = "timesnewromanps_italicmt";
				else if (fontName.equals("timesnewromanps_boldmt"))
					fontName = "timesnewromanps_bolditalicmt";
			}
			else if (fontName.equals("trebuchetms"))
				fontName = "trebuchetms_italic";
		}
		
		// Check if Font Asset has actually been loaded
		int j = 0;
	    while (j < ReaderState.fontCache.size())
	    {
	    	if (fontName.equals(((FontEntry) ReaderState.fontCache.get(j)).name))
	    	{
	    		this.typeface = ((FontEntry) ReaderState.fontCache.get(j)).typeface;
	    		this.paint.setTypeface(this.typeface);
	    		break;
	    	} 
	    	
	    	j++;
	    }

		// Otherwise load the font by name
		if (j == ReaderState.fontCache.size())
		{
			this.typeface = BookPager.loadTypeface(fontName);
			this.paint.setTypeface(this.typeface);
		}
		
		// Reset location and animation state
		this.finalX = 0.0f; 
		this.finalY = 0.0f;
		this.paint.setAntiAlias(true);
		this.paint.setStrokeCap(Paint.Cap.ROUND);
		this.pending = false;
		this.elapsed = 0.0f;
		this.rotation = 0.0f;
		this.fadeElapsed = 0.0f;
		this.holdTime = 0.0f;
		this.bounds = new Rect();
		this.bounds.set(((PageElement) page.pageInfo.regions.get(elementIndex)).bounds);
		this.scale = 1.0f;

		paint.setTextSize(textSize);
		paint.setFilterBitmap(true);
		
		// A space holds for only 0.1 seconds; every other word holds for tileHoldTime.
		if (text.equals(" "))
			holdLimit = 0.1f;
		else
			holdLimit = ReaderState.tileHoldTime;
	}
	
	/**
	 * Returns false only in two cases: a space tile whose elapsed time is past leftLimit, or a
	 * tile whose fade has run past tileFadeTime and whose elapsed time is beyond the delay plus
	 * two quarter points. Every other state asks for a redraw.
	 */
	public final boolean advance(float timeDelta)
	{
		if ((bitmap != null) && !noBitmap)
		{
			elapsed += timeDelta / 1000.0f;
		}

		if (fading)
			fadeElapsed += timeDelta / 1000.0f;
		else if (holding)
			holdTime += timeDelta / 1000.0f;
 
		boolean redraw = false;
		
		// Determine redraw requirements
		if (spaceChar)
			 redraw =  !(elapsed > ReaderState.leftLimit);
		else if ((fadeElapsed > ReaderState.tileFadeTime) && (elapsed > (delay / 1000.0f) + (ReaderState.quarterPoint * 2.0f)))
			 redraw = false;
		else if (holdTime > holdLimit)
			 redraw = true;
		else if (elapsed > ReaderState.tileMoveTime)
			 redraw = true;
		else
			 redraw = true;

		return redraw;
	}
	
	/**
	 * Draws only while at least one of pending, holding or fading is set. Progress is 1 during the
	 * hold and fade and a decelerated fraction of tileMoveTime while moving. Returns true while
	 * the animation still has frames to draw.
	 */
	public final boolean drawFrame(Canvas canvas)
	{
		boolean drawn = false;
		
		// Draw only while an animation is running
		if (pending || holding || fading)
		{
			paint.setStrokeWidth(0.0f);
			paint.setColor(Color.BLACK);
			paint.setTextSize(textSize);	
			float interpolated = 0.0f;
			alpha = 1.0f;
			
			// Animate fading if in progress
			if (fading)
			{
				interpolated = 1.0f;
				// Alpha falls in a straight line from 1 to 0 over tileFadeTime.
				alpha = 1.0f - (fadeElapsed / ReaderState.tileFadeTime);
				if (alpha < 0.0f)
					alpha = 0.0f;
				if (alpha > 1.0f)
				{
					alpha = 1.0f;
					interpolated = 1.0f;
				}
			}
			else if (holding)
			{
				// Nothing to do, mark as completed
				interpolated = 1.0f;
			}
			else
			{
				float norm = elapsed / ReaderState.tileMoveTime; 
				if (norm > 1.0f)
					norm = 1.0f;
				interpolated = interpolator.getInterpolation(norm);
			}
			
			// Play sound for word at configured time if required
			if (!silent && ReaderState.isPlayingVoice && (sound != null))
			{
				float triggerTime;

				// Without a fixed sound time, the trigger is the delay in seconds plus
				// quarterPoint plus soundOffset. A delay of 500 ms with a quarterPoint of 0.25
				// gives 0.75 seconds. soundPlayed makes the sound play only once.
				if (soundTime == -1.0f)
					triggerTime = (delay / 1000.0f) + ReaderState.quarterPoint + soundOffset;
				else
					triggerTime = soundTime;
 
				if (!soundPlayed && (elapsed > triggerTime))
				{
					soundPlayed = true;
					SoundManager.playSound(sound, ReaderState.tileSoundVolume);
				}
			}

			if (interpolated < 0.0f)
				interpolated = 0.0f;
			
			if (interpolated > 1.0f)
				interpolated = 1.0f;

			// Create transform matrix to move this Bitmap into position
			Matrix transform = canvas.getMatrix();
			
			// Compute interpolated rotation
			float rotInterp =  rotation * interpolated; 
           
			// In trial mode, single-character words are not drawn.
			if ((bitmap != null) && (!noBitmap) && ((text.length() != 1) || !ReaderState.isTrial))
			{
				// Draw the interpolated word Bitmap into any compatible canvas
				paint.setAlpha((int)(255.0f * alpha));
				// Scale runs from tileStartScale times scaleFactor up to 1. With a start scale of
				// 0.5, the scale is 0.75 halfway through.
				float scaleVal = (ReaderState.tileStartScale * scaleFactor) + ((1.0f - (ReaderState.tileStartScale * scaleFactor)) * interpolated);
				transform.preTranslate(startX + ((finalX - startX) * interpolated), 
			                           startY + ((finalY - startY) * interpolated));
				// Horizontal scale for the bitmap
				float slack = (interpolated - ((interpolated - 1.0f) / ReaderState.shrinkRatio)) * scaleVal;
				// Rotates about the centre of the scaled tile so it spins in place.
				transform.preRotate(rotInterp, textWidth * slack / 2.0f, textHeight * scaleVal / 2.0f);
				transform.preScale(slack, scaleVal);

				canvas.setMatrix(transform);
				canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
			}

			// Reset transform matrix ready for use with other objects
			transform.reset();
			canvas.setMatrix(transform);
			
			// Ensure redraw if not finished animation
			if (spaceChar)
			{
				pending = false;
				fading = false;
				holding = elapsed < ReaderState.leftLimit;
			} 
			else if ((fadeElapsed > ReaderState.tileFadeTime) && (elapsed > (delay / 1000.0f) + (ReaderState.quarterPoint * 2.0f)))
			{
				fading = false;
				pending = false;
			}
			else if (holdTime > holdLimit)
			{
				holding = false;
				fading = true;
			}
			else if (elapsed > ReaderState.tileMoveTime)
			{
				holding = true;
			}
			
			if (minScale < 1.0f)
				minScale = 1.0f;
			
			// Release Bitmap resource if finished transition
			if (!pending && !holding && !fading)
			{
				if (bitmap != null)
					bitmap.recycle();
				bitmap = null;
			}	
			
			// Set redraw flag
			if (pending || holding || fading)
				drawn = true;
		}
		
		return drawn;
	}
}
