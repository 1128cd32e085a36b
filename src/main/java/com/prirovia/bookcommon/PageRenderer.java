/*
 * Lays out one book page's text runs and images as per-word sprites, then draws them each frame
 * while highlighting words in step with the narration. initPage builds one ItemState per run in
 * runStates, measures the run's font and line origins, and calls layoutRun. layoutRun splits each
 * line into words and calls createSprite, which pre-renders every word into a normal bitmap and a
 * highlight bitmap. Sprites are grouped into narration groups, and drawPage walks
 * groupSpriteLists, groupIndexLists and text.timings in step, zooming each word once the clock
 * passes its time. startPlayback and stopPlayback reset the cursor fields that drawPage advances,
 * and highlightWord fills selectedIndices for the selection overlay.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * One instance serves one page: initPage appends group 0 and every sprite without clearing earlier
 * lists, so it is meant to run once per renderer.
 */
public final class PageRenderer
{
	/**
	 * Supplies the page timer that drawPage and startPlayback start in autoplay, and the
	 * transitionLength that drawPage reads.
	 */
	public StoryPageView pageView;
	PageTurnLayout ownerView;

	/**
	 * matchX, matchY and matchTypeface are set by highlightWord from the first sprite of the
	 * requested match. A null typeface stands for the default font.
	 */
	float matchX;
	float matchY;
	Typeface matchTypeface;
	/**
	 * Narration clock in seconds. It is compared directly against the Float values in timings, and
	 * startPlayback and stopPlayback reset it to 0.
	 */
	private float elapsedSeconds;
	/**
	 * Copied into the phase of each zoom task that drawPage starts.
	 */
	int timeOffset;
	/**
	 * True while narration highlighting advances. drawPage returns it, so the caller keeps
	 * redrawing while words are still being reached.
	 */
	boolean playing;

	/**
	 * Cursor into the active group. It indexes sequenceIndices and timings together, so entry n of
	 * both belongs to the same word.
	 */
	private int currentIndex;
	/**
	 * The active group's start times in seconds. The last entry only ends the previous word's zoom
	 * and never starts a word of its own.
	 */
	List timings;
	/**
	 * Assigned to each sprite's textColor when drawPage reaches that sprite's timing.
	 */
	private int highlightColor;
	BookPage bookData;
	public int pageIndex;
	/**
	 * During layout this holds every sprite on the page. At the end of initPage it is replaced by
	 * group 0's list, and drawPage later swaps in each group's list as narration moves on.
	 */
	public List sprites;
	/**
	 * groupSpriteLists and groupIndexLists are index-aligned, with one entry per narration group.
	 * Group N's indices point into group N's sprite list, and text.timings.get(N) gives their
	 * times.
	 */
	public List groupSpriteLists;
	/**
	 * The group being filled during layout. createSprite appends to it last, so
	 * currentSprites.size() - 1 is always the index of the newest sprite.
	 */
	public List currentSprites;
	/**
	 * The active group's narration order: positions into `sprites`, read by drawPage through
	 * currentIndex.
	 */
	public List sequenceIndices;
	/**
	 * Index list of the group being filled during layout, paired with currentSprites.
	 */
	List currentIndices;
	public List groupIndexLists;
	/**
	 * During layout, initPage replaces this paint for every run, and it carries that run's
	 * typeface and size. During drawing, all sprites share it, and its alpha is changed for each
	 * sprite and then restored.
	 */
	Paint paint;
	/**
	 * Which narration group is active. It indexes groupSpriteLists, groupIndexLists and
	 * text.timings alike.
	 */
	int groupIndex;
	public boolean dirty;
	/**
	 * Union of the rectangles of every sprite with a non-empty word, built during layout.
	 */
	public Region clipRegion;
	/**
	 * Positions into the active `sprites` list. The same index can appear more than once, and
	 * selectedCount counts the distinct ones.
	 */
	List selectedIndices;
	List lineIndices;
	List textLines;
	public List selectedSprites;
	public boolean started;
	boolean drawReady;
	List elements;
	/**
	 * When set, startPlayback starts no narration and drawPage plays no title sound.
	 */
	boolean muted;
	/**
	 * Set by a tally placeholder run in initPage to the partial or full reward sound and its
	 * volume.
	 */
	String rewardSoundName;
	float rewardSoundVolume;
	/**
	 * When set, the next drawPage stops and restarts playback before drawing anything.
	 */
	boolean needsRebuild;
	/**
	 * One ItemState per run, index-aligned with bookData.text.runs. layoutRun and createSprite
	 * look up both lists by the same run index.
	 */
	ArrayList runStates;
	/**
	 * Page-wide transform applied after each unpositioned image's own matrix, both in layout and
	 * on every draw.
	 */
	Matrix baseMatrix;
	Matrix pageMatrix;
	/**
	 * Set when any image run is unpositioned. drawPage then waits the page's full duration before
	 * it starts narration.
	 */
	boolean hasSpriteTransform;
	boolean hasSound;
	/**
	 * Set when any run is underlined, which also makes its sprites frozen.
	 */
	boolean hasAnimation;
	/**
	 * Allocates the scratch matrices, rectangles and point arrays once, so drawPage creates no
	 * such objects per frame. currentIndices and currentSprites created here become group 0 in
	 * initPage, and alpha starts fully opaque.
	 */
	public PageRenderer()
	{
		this.dirty = false;
		this.clipRegion = new Region();
		this.sprites = new ArrayList();
		this.groupSpriteLists = new ArrayList();
		this.currentSprites = new ArrayList();
		this.sequenceIndices = new ArrayList();
		this.currentIndices = new ArrayList();
		this.groupIndexLists = new ArrayList();
		this.groupIndex = 0;
		this.selectedIndices = new ArrayList();
		this.selectedSprites = new ArrayList();
		this.lineIndices = new ArrayList();
		this.animVisible = false;
		this.animFadingIn = true;
		this.autoAnimate = false;
		this.alpha = 0xFF;
		this.restartPending = false;
		this.animFinished = false;
		this.resetTime = false;
		this.delayMs = 0;
		this.drewSprite = false;
		this.busy = false;
		this.started = false;
		this.drawReady = false;
		this.muted = false;
		this.rewardSoundName = "";
		this.rewardSoundVolume = 1;
		this.runStates = new ArrayList();
		this.baseMatrix = new Matrix();
		this.pageMatrix = new Matrix();
		this.hasSpriteTransform = false;
		this.hasSound = false;
		this.hasAnimation = false;
		this.selectedCount = 0;
		this.canvasMatrix = new Matrix();
		this.tempMatrix = new Matrix();
		this.tempRect = new Rect();
		this.tempRectF = new RectF();
		this.topLeftPoint = new float[2];
		this.bottomRightPoint = new float[2];
		this.rotatedCanvasMatrix = new Matrix();
		this.rotateMatrix = new Matrix();
		this.matrixValues = new float[9];
		this.scaleMatrix = new Matrix();
		this.pageOffset = 0;
		this.needsRebuild = false;
	}

	/**
	 * Precondition: runStates.get(runIndex) is the run's ItemState and `paint` already carries the
	 * run's typeface and size. Sprites go into the current group, and word sprite positions go
	 * into currentIndices.
	 */
	private void layoutRun(int runIndex)
	{
		ItemState item = (ItemState)runStates.get(runIndex);

		// An image run becomes exactly one sprite and returns early. Its index still goes into
		// currentIndices, so the image takes a slot in narration order like a word.
		if(item.isImage)
		{
			ZoomAnimation imageSprite;
			imageSprite = new ZoomAnimation(this);
			imageSprite.isFrozen = item.isFrozen;
			imageSprite.isImage = true;
			imageSprite.zoomFactor.x = imageSprite.zoomFactor.y = 1.0f;
			imageSprite.word = item.label;
			imageSprite.baseMatrix = new Matrix();
			imageSprite.baseMatrix.set(item.transform);
			imageSprite.zoomMatrix = new Matrix();
			imageSprite.imageRef = new Quad();
			imageSprite.imageRef.copyFrom(item.image);
			imageSprite.isPositioned = item.isPositioned;

			BitmapLoader imgLoader = new BitmapLoader();
			// While the reader is paused, bitmaps load at their own size. Otherwise they load
			// scaled to the quad size held in imageRef.bottomRight. When the highlight path equals
			// the normal path, preview shares the same bitmap object.
			if(ReaderState.isPaused == true)
			{
				imageSprite.thumbnail = imgLoader.loadWithOptions(ReaderState.appContext, item.imagePath, false, false);
				if(item.imagePath.equals(item.highlightImagePath) == true)
					imageSprite.preview = imageSprite.thumbnail;
				else
					imageSprite.preview = imgLoader.loadWithOptions(ReaderState.appContext, item.highlightImagePath, false, false);
			}
			else
			{
				imageSprite.thumbnail = imgLoader.loadToSize(ReaderState.appContext, item.imagePath, imageSprite.imageRef.bottomRight.x, imageSprite.imageRef.bottomRight.y);
				if(item.imagePath.equals(item.highlightImagePath) == true)
					imageSprite.preview = imageSprite.thumbnail;
				else
					imageSprite.preview = imgLoader.loadToSize(ReaderState.appContext, item.highlightImagePath, imageSprite.imageRef.bottomRight.x, imageSprite.imageRef.bottomRight.y);
			}
			// bitmapScale stretches the loaded bitmap to the quad size. For example, a 200x100
			// quad with a 100x50 bitmap gives 2 and 2, and a failed load falls back to 1.
			if(imageSprite.thumbnail != null)
			{
				imageSprite.bitmapScale.x = imageSprite.imageRef.bottomRight.x / imageSprite.thumbnail.getWidth();
				imageSprite.bitmapScale.y = imageSprite.imageRef.bottomRight.y / imageSprite.thumbnail.getHeight();
			}
			else
			{
				imageSprite.bitmapScale.x = 1.0f;
				imageSprite.bitmapScale.y = 1.0f;
			}

			this.sprites.add(imageSprite);
			this.currentSprites.add(imageSprite);
			this.currentIndices.add(currentSprites.size() - 1);

			// For a positioned image, imageRef.topRight holds the origin and bottomRight the size.
			// For example, origin (40,60) and size (200,100) give rect 40,60,240,160, and textPos
			// is its bottom-left corner.
			if(imageSprite.isPositioned == true)
			{
				imageSprite.rect.left = (int)imageSprite.imageRef.topRight.x;
				imageSprite.rect.right = imageSprite.rect.left + (int)imageSprite.imageRef.bottomRight.x;
				imageSprite.rect.top = (int)imageSprite.imageRef.topRight.y;
				imageSprite.rect.bottom = imageSprite.rect.top + (int)imageSprite.imageRef.bottomRight.y;
				imageSprite.textPos.x = imageSprite.rect.left;
				imageSprite.textPos.y = imageSprite.rect.bottom;
				imageSprite.rotation = item.rotation;
			}
			else
			{
				// An unpositioned image's corners topLeft and topRight are mapped through its own
				// inverse layout matrix and then the page baseMatrix. drawPage repeats the same
				// mapping on each frame.
				imageSprite.zoomMatrix.set(imageSprite.baseMatrix);
				imageSprite.zoomMatrix.postConcat(this.baseMatrix);
				float[] topLeft = new float[2];
				float[] bottomRight = new float[2];
				topLeft[0] = imageSprite.imageRef.topLeft.x;
				topLeft[1] = imageSprite.imageRef.topLeft.y;
				bottomRight[0] = imageSprite.imageRef.topRight.x;
				bottomRight[1] = imageSprite.imageRef.topRight.y;

				imageSprite.zoomMatrix.mapPoints(bottomRight);
				imageSprite.zoomMatrix.mapPoints(topLeft);

				imageSprite.rect.left = (int)topLeft[0];
				imageSprite.rect.top = (int)topLeft[1];
				imageSprite.rect.right = (int)bottomRight[0];
				imageSprite.rect.bottom = (int)bottomRight[1];
				imageSprite.rotation = item.rotation;
			}

			// Only a labelled image gets a hit area.
			if(imageSprite.word.equals("") == false)
				imageSprite.area.set(imageSprite.rect);

			// Every labelled sprite made so far is unioned again. A union with a rectangle already
			// in the region leaves it unchanged.
			for(int k = 0; k < this.sprites.size(); k++)
			{
				if(((ZoomAnimation)this.sprites.get(k)).word.equals("") == false)
					this.clipRegion.op(((ZoomAnimation)this.sprites.get(k)).rect, Region.Op.UNION);
			}

			return;
		}

		boolean bold = false;
		boolean boldEnd = false;
		// A run flagged startsGroup opens a new narration group, and every later sprite lands there
		// until the next flagged run.
		if(item.startsGroup == true)
		{
			this.currentIndices = new ArrayList();
			this.groupIndexLists.add(currentIndices);
			this.currentSprites = new ArrayList();
			this.groupSpriteLists.add(currentSprites);
		}
		boolean italic = false;
		boolean italicEnd = false;

		for(int j = 0; j < item.lines.size(); j++)
		{
			PointF xy = new PointF();
			xy.x = ((PointF)item.linePositions.get(j)).x;
			xy.y = ((PointF)item.linePositions.get(j)).y + j * item.lineHeight;

			String line = (String)item.lines.get(j);
			char prev = 0;
			// i is the read cursor and segmentEnd the end of the pending segment, while segmentStart
			// is its start. Markup characters advance segmentEnd and segmentStart together, so they
			// never appear in a sprite word.
			int segmentEnd = 0;
			int segmentStart = 0;
			boolean guillemetEnd = false;
			String buffer = "";
			int i = 0;
			boolean inGuillemets = false;
			boolean inWord = false;

			// Worked case "Hi there": the space flushes "Hi", then skips one character and adds
			// spaceWidth. The final 'e' reaches the end of the line and flushes "there".
			while(i < line.length())
			{
				char ch = line.charAt(i);

				// an apostrophe only belongs to the word when it sits between two letters
				boolean addChar = true;
				if(ch == '\u2019' || ch == '\'')
				{
					addChar = false;
					if(i < line.length() - 1)
					{
						char nextCh = line.charAt(i + 1);
						boolean letterBefore = false;
						boolean letterAfter = false;
						if((prev >= 'a' && prev <= 'z') || (prev >= 'A' && prev <= 'Z'))
							letterBefore = true;
						if((nextCh >= 'a' && nextCh <= 'z') || (nextCh >= 'A' && nextCh <= 'Z'))
							letterAfter = true;
						if(letterBefore == true && letterAfter == true)
							addChar = true;
					}
				}

				// a comma only belongs to the word when it sits between two digits
				boolean addComma = true;
				if(ch == ',')
				{
					addComma = false;
					if(i < line.length() - 1)
					{
						char nextCh = line.charAt(i + 1);
						boolean before = false, after = false;
						if(prev >= '0' && prev <= '9')
							before = true;
						if(nextCh >= '0' && nextCh <= '9')
							after = true;
						if(before == true && after == true)
							addComma = true;
					}
				}

				// The opening guillemet is left out of the word. Until the closing one, every
				// character, spaces included, stays in the same word.
				if(ch == '\u00AB')
				{
					i++;
					segmentEnd++;
					segmentStart++;
					prev = ch;
					inGuillemets = true;
					continue;
				}
				if(ch == '\u00BB')
					inGuillemets = false;

				// Word characters extend the pending segment. When the line ends on one, the
				// segment is flushed as a sprite, the style flags are closed, and it gets a
				// narration index.
				if(ch == ':' || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '\u00E0' || ((ch == '\u2019' || ch == '\'') && addChar == true) || (ch == ',' && addComma == true) || ch == '\u00BE' || ch == '#' || ch == '\u00E9' || ch == '\u00F1' ||
					inGuillemets == true)
				{
					buffer = buffer.concat(line.substring(i, i + 1));
					i++;
					segmentEnd++;
					inWord = true;

					if(i == line.length())
					{
						this.createSprite(line.substring(segmentStart, segmentEnd), xy, italic, bold, runIndex, item.isFrozen, false);

						if(italicEnd == true)
						{
							italic = false;
							italicEnd = false;
						}
						if(boldEnd == true)
						{
							bold = false;
							boldEnd = false;
						}
						currentIndices.add(currentSprites.size() - 1);
					}
					prev = ch;
					continue;
				}

				// An opening brace starts italic. Both cursors step past it, so the brace never
				// enters a word, except when it is the line's last character. In that case the
				// pending segment is flushed instead.
				if(ch == '{')
				{
					i++;
					if(i == line.length())
					{
						String segment = line.substring(segmentStart, segmentEnd);
						this.createSprite(segment, xy, italic, bold, runIndex, item.isFrozen, false);
						xy.x = measureSegment(item, segment, xy);
					}
					else
					{
						segmentStart++;
						segmentEnd++;
					}
					italic = true;
					prev = ch;
					continue;
				}

				// Closing markers advance only the read cursor, so the flushed segment stops
				// before them. The step at the `segmentStart++` line below then moves segmentStart
				// past the marker.
				if(ch == '}')
				{
					i++;
					italicEnd = true;
				}
				else if(ch == '[')
				{
					segmentEnd++;
					segmentStart++;
					i++;
					prev = ch;
					bold = true;
					continue;
				}
				else if(ch == ']')
				{
					boldEnd = true;
					i++;
				}

				// A closing guillemet at the end of the line flushes the quoted segment and skips
				// the shared delimiter handling.
				if(ch == '\u00BB')
				{
					guillemetEnd = true;
					i++;

					if(i == line.length())
					{
						this.createSprite(line.substring(segmentStart, segmentEnd), xy, italic, bold, runIndex, item.isFrozen, false);

						if(inWord)
							currentIndices.add(currentSprites.size() - 1);
						prev = ch;
						continue;
					}
					else
						prev = line.charAt(i);
				}
				else
					prev = ch;

				// Any delimiter flushes the word read so far. createSprite returns null for an
				// empty segment, so nothing is added.
				String segment = line.substring(segmentStart, segmentEnd);
				ZoomAnimation sprite = this.createSprite(segment, xy, italic, bold, runIndex, item.isFrozen, false);
				// inWord is true only once a word character has been read since the last
				// flush, so only segments holding word characters get a narration index.
				if(inWord)
					currentIndices.add(currentSprites.size() - 1);
				// segmentStart moves to the end of the flushed text, which is where segmentEnd now
				// points.
				segmentStart += segment.length();

				// When a style marker or a closing guillemet ended the segment, both cursors skip
				// one more character, the marker itself.
				if((italic == true && italicEnd == true) ||
					(bold == true && boldEnd == true) ||
					guillemetEnd == true)
				{
					segmentStart++;
					segmentEnd++;
					guillemetEnd = false;
				}

				if(italicEnd == true)
				{
					italic = false;
					italicEnd = false;
				}
				if(boldEnd == true)
				{
					bold = false;
					boldEnd = false;
				}
				// The layout paint takes the sprite's typeface, so measureSegment advances x with
				// the same font that drew the word.
				if(sprite != null)
					this.paint.setTypeface(sprite.typeface);
				xy.x = measureSegment(item, segment, xy);

				inWord = false;

				// After a word character, the delimiter itself is buffered as a possible
				// punctuation sprite. A '|' separator advances with no gap, and whitespace adds
				// one space width (spaceWidth).
				if(prev != ' ' && prev != '|' && prev != 0x00A0 && prev != '\uC2A0' && prev != '\t' && prev != '}' && prev != ']' && prev != '\33')
					buffer = line.substring(i, i + 1);
				else if(i < line.length() && line.substring(i, i + 1).equals(")"))
					buffer = line.substring(i, i + 1);
				else if((prev != '}' && prev != ']') || i + 1 >= line.length())
				{
					if(prev == '|')
					{
						segmentStart++;
						buffer = "";
					}
					else
					{
						segmentStart++;
						buffer = "";
						xy.x += item.spaceWidth;
					}
				}
				else
				{
					char afterMarker = line.charAt(i);
					if(afterMarker != ' ' && afterMarker != 0x00A0 && afterMarker != '\uC2A0' && afterMarker != '\t' && afterMarker != '\33')
					{
						buffer = line.substring(i, i + 1);
						if(afterMarker == '|')
						{
							segmentStart++;
							buffer = "";
						}
					}
					else
					{
						segmentStart++;
						buffer = "";
						xy.x += item.spaceWidth;
					}
				}

				// Brackets, quotation marks and dashes in the buffer count as standalone
				// punctuation.
				char firstChar = 0;
				if(buffer.length() > 0)
					firstChar = buffer.charAt(0);
				boolean isStandalonePunctuation = false;
				if(buffer.length() > 0 && (firstChar == '(' ||
						firstChar == ')' ||
						firstChar == '"' ||
						firstChar == '\u2018' ||
						firstChar == '\u201C' ||
						firstChar == '\u201D') ||
						firstChar == '\u2013' ||
						firstChar == '\u2014')
					isStandalonePunctuation = true;

				// Hyphens, colons, full stops, the dash token and standalone punctuation become
				// their own sprites, created with pending true. They never enter currentIndices,
				// so narration passes over them, and x advances by their width.
				if(buffer.equals("-") || buffer.equals(":") || buffer.equals(".") || buffer.equals(BookPager.dashToken) || isStandalonePunctuation == true)
				{
					this.createSprite(buffer, xy, italic, bold, runIndex, item.isFrozen, true);

					// When the buffered text starts with U+25BC, the width of that first character
					// is added once more before the whole buffer width.
					if(buffer.length() > 0)
					{
						String firstBuf = buffer.substring(0, 1);
						if(firstBuf.charAt(0) == 0x25BC)
							xy.x += paint.measureText(firstBuf);
					}
					segmentStart += buffer.length();
					xy.x += this.paint.measureText(buffer);
					buffer = "";
				}
				// The read cursor and segmentEnd step past the delimiter together.
				i++;
				segmentEnd++;

				// A line that ends right after a delimiter flushes whatever remains. This sprite
				// is not added to currentIndices.
				if(i == line.length())
				{
					segment = line.substring(segmentStart, segmentEnd);
					sprite = this.createSprite(segment, xy, italic, bold, runIndex, item.isFrozen, false);

					if(italicEnd == true)
					{
						italic = false;
						italicEnd = false;
					}
					if(boldEnd == true)
					{
						bold = false;
						boldEnd = false;
					}
					segmentStart += segment.length();
					if(sprite != null)
						this.paint.setTypeface(sprite.typeface);
					xy.x += this.paint.measureText(segment);
					inWord = false;
				}
			}
		}
	}

	// a leading U+25BC marks a run drawn in upper case at a reduced text size
	private float measureSegment(ItemState item, String segment, PointF xy)
	{
		// This also moves xy.x and returns it, and it restores the paint to the run size
		// afterwards. For example, textSize 24 with markerAlpha 0.7 measures at ceil(16.8) = 17.
		if(segment.length() > 0 && segment.charAt(0) == 0x25BC)
		{
			// Only the text after the marker is measured.
			String upperText = segment.substring(1, segment.length()).toUpperCase();
			float textSize = (float)Math.ceil(item.textSize * ReaderState.markerAlpha);

			paint.setTextSize(textSize);
			xy.x += paint.measureText(upperText);
			paint.setTextSize(item.textSize);
		}
		else
			xy.x += this.paint.measureText(segment);

		return xy.x;
	}

	/**
	 * Returns null, adding nothing, for an empty word, so callers must check for null. Otherwise
	 * it builds `thumbnail` in the text colour (textColor) and `preview` in the highlight colour
	 * (highlightColor), and appends the sprite to both `sprites` and currentSprites.
	 */
	private ZoomAnimation createSprite(String word, PointF xy, boolean italic, boolean bold, int index, boolean frozen, boolean pending)
	{
		// Callers pass the run index as `index`. It selects both the TextRun for the font name and
		// the ItemState for the colours and metrics.
		if(word.length() == 0)
			return null;

		ZoomAnimation sprite = new ZoomAnimation(this);
		sprite.isFrozen = frozen;
		sprite.zoomFactor.x = sprite.zoomFactor.y = 1;
		sprite.word = word;
		sprite.textPos.x = xy.x;
		sprite.textPos.y = xy.y;
		sprite.isPending = pending;

		TextRun run = (TextRun)this.bookData.text.runs.get(index);
		ItemState item = (ItemState)this.runStates.get(index);

		// Italic and bold swap in a variant font name, which also serves as the cache key. For the
		// last family listed, bold is assigned after italic, so bold wins when both are set.
		String cacheKey = run.font.name;
		if(cacheKey.equals("timesnewromanpsmt") || cacheKey.equals("timesnewromanps_boldmt"))
		{
			if(italic == true)
			{
				if(run.font.name.equals("timesnewromanpsmt"))
					cacheKey = "timesnewromanps_italicmt";
				else if(run.font.name.equals("timesnewromanps_boldmt"))
					cacheKey = "timesnewromanps_bolditalicmt";
				else if(run.font.name.equals("trebuchetms"))
					cacheKey = "timesnewromanps_trebuchetms_italic";
			}
		}
		else if(cacheKey.equals("trebuchetms"))
		{
			if(italic == true)
				cacheKey = "trebuchetms_italic";
		}
		else if(cacheKey.equals("cochin"))
		{
			if(italic == true)
				cacheKey = "cochin_italic";
			if(bold == true)
				cacheKey = "cochin_bold";
		}
		sprite.fontName = cacheKey;

		// Fonts already held in ReaderState.fontCache are reused by name, and anything else is
		// loaded through BookPager.loadTypeface.
		boolean found = false;
		for(int i = 0; i < ReaderState.fontCache.size(); i++)
		{
			String resName = ((FontEntry)ReaderState.fontCache.get(i)).name;
			if(cacheKey.equals(resName))
			{
				found = true;
				sprite.typeface = ((FontEntry)ReaderState.fontCache.get(i)).typeface;
				break;
			}
		}
		if(found == false)
			sprite.typeface = BookPager.loadTypeface(cacheKey);

		sprite.textColor = item.textColor;
		sprite.highlightColor = item.highlightColor;
		sprite.outlineWidth = item.outlineWidth;
		sprite.outlineColor = item.outlineColor;
		sprite.textScaleX = item.textScaleX;
		this.paint.setTypeface(sprite.typeface);

		// The width is measured with the layout paint at run size, before padding is added.
		sprite.textWidth = this.paint.measureText(word, 0, word.length());
		sprite.scaleYValue = item.textHeight;
		// With initPage's metrics, capHeight + descender equals the height of "Ag", which is the
		// glyph content height of the bitmap. For example, capHeight 17 and "Ag" height 22 give
		// fontSize 22, startScaleX 5 and startScaleY 17.
		sprite.fontSize = item.capHeight + item.descender;
		sprite.startScaleX = item.textHeight - item.capHeight;
		sprite.startScaleY = item.capHeight;
		sprite.textSize = item.textSize;
		sprite.lineHeight = item.lineHeight;

		// This baseline-relative hit box is replaced by `rect` at the end, once the bitmap layout
		// is known.
		sprite.area.left = sprite.textPos.x;
		sprite.area.right = sprite.textPos.x + sprite.textWidth;
		sprite.area.top = sprite.textPos.y - item.capHeight;
		sprite.area.bottom = sprite.textPos.y + item.descender;
		// Horizontal padding is 2 space widths for italic and 1.5 otherwise, split evenly on both
		// sides (textX). With an 8 px space, italic gives 16 in total and 8 per side.
		if(italic == true)
			sprite.padding = 2.0f * item.spaceWidth;
		else
			sprite.padding = 1.5f * item.spaceWidth;

		sprite.rotation = item.rotation;
		sprite.focus.x = item.center.x;
		sprite.focus.y = item.center.y;

		if(sprite.word.equals("") == false)
		{
			// A marker word is stripped, upper-cased, and remeasured at the reduced size. The
			// owner paint's size is restored afterwards.
			if(sprite.word.charAt(0) == 0x25BC)
			{
				sprite.word = sprite.word.substring(1).toUpperCase();
				sprite.textSize = (float)Math.ceil(sprite.textSize * ReaderState.markerAlpha);
				sprite.paint.setTextSize(sprite.textSize);
				float savedTextSize = sprite.owner.paint.getTextSize();
				sprite.owner.paint.setTextSize(sprite.textSize);
				sprite.textWidth = sprite.owner.paint.measureText(sprite.word);
				sprite.owner.paint.setTextSize(savedTextSize);
			}
			// The owner paint's bitmap filtering is switched on while rendering and off again
			// after the highlight bitmap is drawn.
			sprite.owner.paint.setFilterBitmap(true);
			sprite.paint.setFilterBitmap(true);
			sprite.paint.setAntiAlias(true);

			sprite.paint.setTypeface(sprite.typeface);

			sprite.paint.setTextSize(sprite.textSize);
			sprite.paint.setColor(sprite.textColor);
			sprite.textWidth += sprite.padding;
			sprite.textX = sprite.padding / 2.0f;
			// Padding scales with screen width against a 480 px base. A 960 px screen turns 3 into
			// 6, and twice the outline width is then added, so an outline of 2 gives 10.
			int fontPadding = (int)((sprite.fontName.contains("chaloops") ? 5.0f : 3.0f) * BookPager.screenWidth / 480.0f);
			fontPadding = (int)sprite.outlineWidth * 2 + fontPadding;

			// strokeOffset keeps the stroke clear of the bitmap top. It is 2 px at a 480 px width
			// plus the outline width, so outline 2 gives 4.
			float strokeMargin = 2.0f * (BookPager.screenWidth / 480.0f);
			float strokeOffset = sprite.outlineWidth + strokeMargin;
			// textY is the baseline's y inside the bitmap, leaving room for the stroke above
			// the cap height.
			sprite.textY = sprite.scaleYValue - sprite.startScaleX + strokeOffset;

			// Pending punctuation and commas cap the outline at 2. textY was already computed with
			// the full outline, so the baseline does not move.
			if((sprite.isPending == true || sprite.word.equals(",")) && sprite.outlineWidth > 2.0f)
				sprite.outlineWidth = 2.0f;
			// ratio records the bitmap height that both bitmaps below are created with.
			sprite.ratio = (int)sprite.fontSize + fontPadding;

			sprite.thumbnail = Bitmap.createBitmap((int)sprite.textWidth, (int)sprite.fontSize + fontPadding,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(sprite.thumbnail);

			// The outline is drawn first with fill and stroke, then the plain fill on top, so only
			// the stroke's outer part stays visible. The outline colour is parsed with
			// Color.parseColor and masked before use.
			int outlineColor = 0;
			if(sprite.outlineColor != null)
			{
				outlineColor = Color.parseColor(sprite.outlineColor) & ~0x70307;
				sprite.paint.setStrokeWidth(sprite.outlineWidth);
				sprite.paint.setColor(outlineColor);
				sprite.paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawText(sprite.word, sprite.textX, sprite.textY, sprite.paint);
			}
			sprite.paint.setColor(sprite.textColor);
			sprite.paint.setStyle(Paint.Style.FILL);
			canvas.drawText(sprite.word, sprite.textX, sprite.textY, sprite.paint);

			// The highlight bitmap has the same size and baseline as the thumbnail, with
			// highlightColor as the fill, so drawPage can swap one for the other in place.
			if(sprite.outlineColor != null)
			{
				sprite.preview = Bitmap.createBitmap((int)sprite.textWidth, fontPadding + (int)sprite.fontSize,
						Bitmap.Config.ARGB_8888);
				canvas = new Canvas(sprite.preview);
				sprite.paint.setStrokeWidth(sprite.outlineWidth);
				sprite.paint.setColor(outlineColor);
				sprite.paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawText(sprite.word, sprite.textX, sprite.textY, sprite.paint);
				sprite.paint.setColor(sprite.highlightColor);
				sprite.paint.setStyle(Paint.Style.FILL);
				canvas.drawText(sprite.word, sprite.textX, sprite.textY, sprite.paint);
				sprite.owner.paint.setFilterBitmap(false);
			}
			else
			{
				sprite.paint.setStyle(Paint.Style.FILL);
				sprite.preview = Bitmap.createBitmap((int)sprite.textWidth, fontPadding + (int)sprite.fontSize,
						Bitmap.Config.ARGB_8888);
				canvas = new Canvas(sprite.preview);
				sprite.paint.setColor(sprite.highlightColor);
				canvas.drawText(sprite.word, sprite.textX, sprite.textY, sprite.paint);
				sprite.owner.paint.setFilterBitmap(false);
			}

			// position is the bitmap's top-left on the page. textY works out to capHeight +
			// strokeOffset, so the baseline inside the bitmap lands on textPos.y. For example,
			// capHeight 17 and strokeOffset 4 give textY 21, and textPos.y 200 gives position.y
			// 179.
			sprite.position.x = sprite.textPos.x - sprite.textX;
			sprite.position.y = sprite.textPos.y - sprite.startScaleY - strokeOffset;

			// The touch rectangle is centred on the bitmap middle, spanning lineHeight / 1.75
			// above and below. For example, lineHeight 35 gives 20 each way. It is widened by
			// textX plus 5 px per 480 px of screen width on each side.
			sprite.rect.top = (int)(sprite.position.y + sprite.fontSize / 2.0f - sprite.lineHeight / 1.75f);
			sprite.rect.bottom = (int)(sprite.position.y + sprite.fontSize / 2.0 + sprite.lineHeight / 1.75f);
			sprite.rect.left = (int)sprite.position.x - (int)sprite.textX - (int)(BookPager.screenWidth * 5 / 480.0f);
			sprite.rect.right = (int)(sprite.position.x + sprite.textWidth + sprite.textX +
					(int)(BookPager.screenWidth * 5 / 480.0f));

			sprite.area.set(sprite.rect);
		}

		// The sprite is appended only after all measuring, so a caller reading
		// currentSprites.size() - 1 gets this sprite.
		this.sprites.add(sprite);
		this.currentSprites.add(sprite);
		return sprite;
	}

	/**
	 * Builds a sound key. It lower-cases, drops full stops, commas, colons, exclamation and
	 * question marks and spaces, and turns hyphens and apostrophes into underscores, so
	 * "Don't-stop!" gives "don_t_stop". One leading U+201C and one trailing U+201D are stripped.
	 * The cleaned word must not be empty, because charAt(0) throws on an empty string.
	 */
	public static String toSoundKey(String word)
	{
		word = word.toLowerCase().replaceAll("[.,:!? ]", "").replaceAll("[-']", "_");
		if(word.charAt(0) == 0x201C)
			word = word.substring(1);
		if(word.charAt(word.length() - 1) == 0x201D)
			word = word.substring(0, word.length() - 1);
		return word;
	}

	public final float getNarrationDuration()
	{
		// Asks SoundManager for the length of this page's narration resource, so bookData must
		// already be set by initPage.
		return SoundManager.getResourceDuration(bookData.text.narration);
	}

	/**
	 * Copies the values rather than keeping the arguments. It has to run before initPage, because
	 * layoutRun maps unpositioned images through baseMatrix.
	 */
	public final void setBaseMatrices(Matrix globalTransform, Matrix layoutTransform)
	{
		baseMatrix.set(globalTransform);
		pageMatrix.set(layoutTransform);
	}

	/**
	 * Registers group 0, then turns each text run into an ItemState and lays it out. Image runs
	 * (run.isImage) are laid out at once and skip the text metrics.
	 */
	public final void initPage(StoryPageView pageView, BookPage bookPage)
	{
		this.pageView = pageView;
		this.bookData = bookPage;

		// The constructor's lists are registered as group 0 before any layout, so runs before the
		// first group marker land in group 0.
		this.groupIndexLists.add(currentIndices);
		this.groupSpriteLists.add(currentSprites);

		ItemState item;
		int i, k;

		for(k = 0; k < bookPage.text.runs.size(); k++)
		{
			TextRun run = (TextRun)bookPage.text.runs.get(k);
			item = new ItemState(this);
			item.rotation = run.rotation;
			// The run's underline flag becomes isFrozen. Frozen sprites draw even while loading,
			// and always at full alpha.
			item.isFrozen = run.underline;
			if(item.isFrozen)
				hasAnimation = true;
			if(run.isImage == true)
			{
				item.isImage = true;
				item.label = run.text;
				item.imagePath = run.imagePath;
				item.highlightImagePath = run.highlightImagePath;
				item.transform = new Matrix();
				item.image = new Quad();
				item.image.copyFrom(run.corners);
				item.isPositioned = run.isPositioned;

				if(item.isPositioned == false)
					hasSpriteTransform = true;

				if(item.isPositioned == false)
				{
					Matrix m = new Matrix();
					// The translation cancels the centre pivot, so the matrix is just x ->
					// imageScale.x * x + imageOffset.x. For example, imageScale.x 2 and
					// imageOffset.x 10 map 5 to 20, and item.transform holds the inverse, mapping
					// 20 back to 5.
					m.postScale(run.imageScale.x, run.imageScale.y, BookPager.screenWidth / 2.0f, BookPager.screenHeight / 2.0f);
					float offx = (run.imageScale.x - 1.0f) * BookPager.screenWidth / 2.0f + run.imageOffset.x;
					float offy = (run.imageScale.y - 1.0f) * BookPager.screenHeight / 2.0f;
					m.postTranslate(offx, run.imageOffset.y + offy);
					m.invert(item.transform);
				}
				runStates.add(item);
				// layoutRun needs a non-null paint even for image runs.
				this.paint = new Paint();
				this.layoutRun(k);
				continue;
			}

			// When the search ends without a match, i equals the cache size, and the typeface is
			// loaded by name instead.
			String fontName = run.font.name;
			Typeface typeFace = null;
			for(i = 0; i < ReaderState.fontCache.size(); i++)
			{
				String resName = ((FontEntry)ReaderState.fontCache.get(i)).name;
				if(fontName.equals(resName) == true)
				{
					typeFace = ((FontEntry)ReaderState.fontCache.get(i)).typeface;
					break;
				}
			}

			if(i == ReaderState.fontCache.size())
				typeFace = BookPager.loadTypeface(fontName);
			this.runStates.add(item);
			// Color.parseColor throws IllegalArgumentException for a colour string it does not
			// recognise.
			item.textColor = Color.parseColor(run.color);
			item.highlightColor = Color.parseColor(run.highlightColor);
			item.outlineWidth = run.outlineWidth;
			item.outlineColor = run.outlineColor;
			item.textSize = run.size;
			item.textScaleX = run.textScaleX;

			// run.bounds is x, y, width, height. For example, [10,20,300,100] gives left 10, right
			// 310, top 20 and bottom 120, with centre (160,70), which createSprite uses as the
			// rotation pivot.
			item.bounds = new RectF();
			item.bounds.left = run.bounds[0];
			item.bounds.right = item.bounds.left + run.bounds[2];
			item.bounds.top = run.bounds[1];
			item.bounds.bottom = item.bounds.top + run.bounds[3];
			item.center.x = item.bounds.left + ((item.bounds.right - item.bounds.left) / 2.0f);
			item.center.y = item.bounds.top + ((item.bounds.bottom - item.bounds.top) / 2.0f);

			// A fresh paint per run carries that run's typeface and size. The measurements below
			// and layoutRun both depend on it.
			this.paint = new Paint();
			this.paint.setAntiAlias(true);
			this.paint.setTypeface(typeFace);
			this.paint.setTextSize(item.textSize);
			// spaceWidth is the gap added for whitespace in layoutRun and the base of the word
			// padding in createSprite.
			item.spaceWidth = this.paint.measureText(" ", 0, 1);
			Paint.FontMetrics metrics = this.paint.getFontMetrics();

			item.capHeight = -metrics.top;
			item.fontDescent = metrics.descent;
			item.fontAscent = -metrics.ascent;
			item.descender = metrics.bottom;
			item.textHeight = (-metrics.ascent - metrics.top) / 2.0f + metrics.descent;

			// A lineHeight of zero means the line step is derived from the font metrics.
			if(run.lineHeight == 0.0f)
				item.lineHeight = (-metrics.ascent - metrics.top) / 2.0f + metrics.descent + metrics.leading;
			else
				item.lineHeight = run.lineHeight;
			item.textHeight = -metrics.top + metrics.bottom;

			Rect r = new Rect();
			this.paint.getTextBounds("A", 0, 1, r);

			// Only the final values here matter. capHeight becomes the height of "A", textHeight
			// the height of "Ag", and descender their difference. For example, 17 and 22 give a
			// descender of 5.
			item.capHeight = r.bottom - r.top;
			this.paint.getTextBounds("Ag", 0, 2, r);
			item.textHeight = (r.bottom - r.top);
			item.descender = (item.textHeight - item.capHeight);

			item.lines = new ArrayList();

			// text starting with U+00BB is a tally placeholder
			byte[] bytes = run.text.substring(0, 1).getBytes();
			// run.text must not be empty here. An ASCII first character encodes to one byte, so
			// the second byte is never read.
			if(bytes[0] == -62 && bytes[1] == -69)
			{
				// After the marker, the text is read as key:argument. tallyCount shows the
				// argument's score as a decimal, and tallyTotalsRewardSound takes its threshold
				// from the first comma field. Any other key leaves the text after the marker as it
				// is.
				String buffer = run.text.substring(1);
				String[] segments = buffer.split(":");
				if(segments[0].equals("tallyCount"))
					buffer = String.format("%d", BookPager.tally.scoreFor(segments[1]));
				else if(segments[0].equals("tallyTotalsRewardSound"))
				{
					String[] parts = segments[1].split(",");
					// With no tally yet, tallyNoneText is shown. Below the threshold and not all
					// collected, tallySomeText is shown with the partial reward sound. Otherwise
					// tallyAllText is shown with the full reward sound.
					if(BookPager.tally.computeTotal() == 0)
						buffer = ReaderState.tallyNoneText;
					else if(BookPager.tally.computeTotal() < Integer.parseInt(parts[0]) && BookPager.tally.complete == false)
					{
						buffer = ReaderState.tallySomeText;
						rewardSoundName = "tally_gotsomeofthem";
						rewardSoundVolume = ReaderState.tallySomeVolume;
					}
					else
					{
						buffer = ReaderState.tallyAllText;
						rewardSoundName = "tally_gotthemall";
						rewardSoundVolume = ReaderState.tallyAllVolume;
					}
				}

				// When splitting yields no lines, the whole text is kept as a single line.
				BookPager.split(buffer, item.lines, "\n");
				if(item.lines.size() == 0 && buffer.length() > 0)
					item.lines.add(buffer);
			}
			else
			{
				// A leading U+203A on any run but the first opens a new narration group. The
				// marker itself is removed from the line in the loop below.
				if(run.text.length() > 0 && run.text.charAt(0) == '\u203A' && k > 0)
					item.startsGroup = true;
				BookPager.split(run.text, item.lines, "\n");
				if(item.lines.size() == 0 && run.text.length() > 0)
					item.lines.add(run.text);
			}

			if(item.lines.size() > 0)
				item.linePositions = new ArrayList();

			// A single trailing space is trimmed from lines longer than one character, so centred
			// and right-aligned widths ignore it.
			for(i = 0; i < item.lines.size(); i++)
			{
				PointF xy = new PointF();
				item.linePositions.add(xy);

				String line = (String)item.lines.get(i);
				int lastIndex = line.length() - 1;

				if(lastIndex > 0 && line.charAt(lastIndex) == ' ')
				{
					line = line.substring(0, lastIndex);
					item.lines.set(i, line);
				}
				if(line.length() > 0 && line.charAt(0) == '\u203A')
				{
					item.lines.set(i, line.substring(1));
				}
			}

			// Every line gets its own x, but all lines share one y, and layoutRun steps them
			// down. The margin centres the block in the bounds, shifted by
			// ReaderState.scrollSpeed. For example, height 100, descender 5, "Ag" 22,
			// lineHeight 30 and two lines give (100 - 5 - 22 - 30) / 2 = 21.5.
			if(run.alignment.equals("center"))
			{
				for(i = 0; i < item.lines.size(); i++)
				{
					float width = this.paint.measureText((String)item.lines.get(i), 0,
							((String)item.lines.get(i)).length());

					item.lineOrigin.x = (item.bounds.left + item.bounds.right) / 2.0f - width / 2.0f;
					float margin = ReaderState.scrollSpeed + (item.bounds.bottom - item.bounds.top - item.descender -
							item.textHeight - item.lineHeight * (item.lines.size() - 1)) / 2.0f;
					item.lineOrigin.y = item.bounds.bottom - item.descender - item.lineHeight * (item.lines.size() - 1) - margin;
					((PointF)item.linePositions.get(i)).x = item.lineOrigin.x;
					((PointF)item.linePositions.get(i)).y = item.lineOrigin.y;
				}
			}
			else if(run.alignment.equals("right"))
			{
				for(i = 0; i < item.lines.size(); i++)
				{
					float width = this.paint.measureText((String)item.lines.get(i), 0,
							((String)item.lines.get(i)).length());

					item.lineOrigin.x = item.bounds.right - width;
					float margin = ReaderState.scrollSpeed + (item.bounds.bottom - item.bounds.top - item.descender -
							item.textHeight - item.lineHeight * (item.lines.size() - 1)) / 2.0f;
					item.lineOrigin.y = item.bounds.bottom - item.descender - item.lineHeight * (item.lines.size() - 1) - margin;
					((PointF)item.linePositions.get(i)).x = item.lineOrigin.x;
					((PointF)item.linePositions.get(i)).y = item.lineOrigin.y;
				}
			}
			else
			{
				// Left alignment gives every line the same origin at bounds.left.
				item.lineOrigin.x = item.bounds.left;
				float margin = ReaderState.scrollSpeed + (item.bounds.bottom - item.bounds.top - item.descender -
						item.textHeight - item.lineHeight * (item.lines.size() - 1)) / 2.0f;
				item.lineOrigin.y = item.bounds.bottom - item.descender - item.lineHeight * (item.lines.size() - 1) - margin;
				for(i = 0; i < item.lines.size(); i++)
				{
					((PointF)item.linePositions.get(i)).x = item.lineOrigin.x;
					((PointF)item.linePositions.get(i)).y = item.lineOrigin.y;
				}
			}

			this.layoutRun(k);
		}

		// text.timings must hold at least one list, and groupIndexLists always has group 0.
		this.timings = (List)this.bookData.text.timings.get(0);
		this.sequenceIndices = (List)this.groupIndexLists.get(0);

		// Text sprites are added to the clip region here. Image rects were already added inside
		// layoutRun.
		for(i = 0; i < this.sprites.size(); i++)
		{
			if(((ZoomAnimation)this.sprites.get(i)).word.equals("") == false)
				this.clipRegion.op(((ZoomAnimation)this.sprites.get(i)).rect, Region.Op.UNION);
		}

		// From here on, `sprites` means group 0 only, and all drawing and narration indices are
		// relative to the active group's list.
		this.sprites = (List)this.groupSpriteLists.get(0);
		this.elapsedSeconds = 0;
		this.pageIndex = 0;
		this.currentIndex = 0;
		this.playing = false;
		this.elapsedMs = 0;
	}

	/**
	 * For each given index, one copy is removed from selectedIndices. selectedCount drops only
	 * when no other copy remains, so it keeps counting distinct indices. For example, [3,3,5]
	 * minus [3] leaves [3,5] with the count unchanged. Indices not present are ignored.
	 */
	public final void removeSelection(List indices)
	{
		int i, k;

		for(i = 0; i < indices.size(); i++)
		{
			for(k = 0; k < this.selectedIndices.size(); k++)
			{
				if(this.selectedIndices.get(k).equals(indices.get(i)))
				{
					int found = 0;
					for(int j = 0; j < selectedIndices.size(); j++)
					{
						if(j != k && this.selectedIndices.get(j).equals(this.selectedIndices.get(k)))
						{
							found = 1;
							break;
						}
					}
					if(found == 0)
						this.selectedCount--;
					// Removing by Object takes out the first element equal to that Integer, not
					// the element at that position.
					this.selectedIndices.remove(indices.get(i));
					break;
				}
			}
		}
		if(this.selectedIndices.size() == 0)
			this.selectedCount = 0;
	}

	/**
	 * lastTime, startTime and elapsedTime form the millisecond clock of the autoAnimate fade-out.
	 */
	long lastTime;

	public boolean animVisible;

	public boolean animFadingIn;

	boolean autoAnimate;

	/**
	 * Page opacity from 0 to 255, applied to every sprite except frozen ones.
	 */
	private int alpha;

	boolean restartPending;

	boolean animFinished;

	boolean resetTime;

	/**
	 * Length of the narration plus 1500 ms, set by startPlayback. Once elapsedSeconds passes it,
	 * drawPage ends playback.
	 */
	float delayMs;

	boolean animStarted;

	boolean drewSprite;

	boolean busy;

	long startTime;

	long elapsedTime;
	int selectedCount;
	/**
	 * Page clock in milliseconds, advanced by deltaTime each unpaused frame and reset by
	 * resetState.
	 */
	long elapsedMs;

	/**
	 * deltaTime is in milliseconds. It is added to elapsedMs as is and divided by 1000 for
	 * elapsedSeconds. The result is false when no paint exists yet.
	 */
	public final boolean drawPage(float deltaTime, Canvas canvas, boolean showSelection, boolean loading, boolean paused)
	{
		int i, k;

		if(needsRebuild)
		{
			stopPlayback();
			startPlayback();
			needsRebuild = false;
		}

		if(loading == false && paused == false)
		{
			// The fade-out falls linearly over tapTimeout ms. For example, tapTimeout 500 and 250
			// ms elapsed give 127. Setting animStarted restarts its clock.
			if(this.autoAnimate && this.animVisible == true)
			{
				if(this.animStarted)
				{
					this.animStarted = false;
					this.lastTime = this.startTime = System.currentTimeMillis();
				}
				if(this.elapsedTime <= ReaderState.tapTimeout)
				{
					this.alpha = (int)(255.0f * (
						1.0f - (float)(this.elapsedTime) / ReaderState.tapTimeout));
				}
				else
				{
					this.alpha = 0;
				}
				this.lastTime = System.currentTimeMillis();
				long elapsed = this.lastTime - this.startTime;
				this.startTime = this.lastTime;
				this.elapsedTime += elapsed;
			}
			else if(this.animFadingIn == true)
			{
				// The fade-in rises with elapsedMs. A page with zero duration is shown at full
				// opacity at once.
				if(this.bookData.duration != 0.0f && (this.elapsedMs <= ReaderState.tapTimeout))
				{
					this.alpha = (int)(255.0f * ((float)this.elapsedMs / ReaderState.tapTimeout));
				}
				else
				{
					this.alpha = 0xFF;
				}
			}

			if(this.alpha >= 255)
			{
				this.animFadingIn = false;
				this.animVisible = true;
			}

			if(BookPager.readMode != ReadMode.READMODE_READMYSELF && this.animFinished == false)
				this.dirty = true;

			// The wait in milliseconds is the page duration times 1000 when images are transformed
			// or there is no transition, and pageDelay otherwise.
			float animDuration = hasSpriteTransform || pageView.transitionLength == 0L ? this.bookData.duration * 1000.0f : ReaderState.pageDelay;

			// animFinished makes this fire once per page clock. In autoplay, a page with no
			// narrated words hands over to the page timer at once.
			if(BookPager.readMode != ReadMode.READMODE_READMYSELF &&
				(this.elapsedMs > animDuration && this.animFinished == false))
			{
				this.dirty = false;
				this.animFinished = true;
				this.startPlayback();
				if(this.sequenceIndices.size() == 0 && BookPager.readMode == ReadMode.READMODE_AUTOPLAY)
					this.pageView.startPageTimer(false);
			}
			if(alpha < 0)
				alpha = 0;
			if(alpha == 0)
				animVisible = false;

			this.elapsedMs += deltaTime;
			// restartPending is set by stopPlayback and consumed here, one frame later.
			if(this.restartPending == true)
			{
				this.restartPending = false;
				this.playing = false;

				if(BookPager.readMode != ReadMode.READMODE_AUTOPLAY)
					BookPager.onPlaybackStopped();
			}
		}

		if(this.paint != null)
		{
			this.paint.setAntiAlias(false);
			this.paint.setColorFilter(ReaderState.tintFilter);
			if(this.playing)
			{
				// startPlayback sets resetTime, so the first frame after a restart adds no time.
				if(this.resetTime == true)
				{
					deltaTime = 0;
					this.resetTime = false;
				}

				this.elapsedSeconds += deltaTime / 1000.0f;

				// When the clock passes the current word's time, that word and every following
				// word with the same time start zooming in this frame.
				if(this.elapsedSeconds > (float)this.timings.get(this.currentIndex))
				{
					// The last timing is never used to start a word. It only bounds the previous
					// word's zoom.
					if(this.currentIndex <= this.sequenceIndices.size() - 1 && this.currentIndex <
							this.timings.size() - 1)
					{
						boolean batch = true;
						while(batch == true)
						{
							ZoomAnimation sprite = (ZoomAnimation)this.sprites.get(
									((Integer)this.sequenceIndices.get(this.currentIndex)).intValue());
							sprite.textColor = this.highlightColor;
							if(sprite.zoomInTimer != null)
							{
								if(sprite.zoomInTask != null)
									sprite.zoomInTask.target = null;
								sprite.zoomInTimer.cancel();
							}

							sprite.isZooming = true;
							sprite.zoomInTimer = new Timer();
							sprite.zoomInTask = new ZoomInTask(sprite);
							sprite.zoomInTask.tickPeriod = 30L;
							sprite.zoomInTask.target = sprite;
							sprite.zoomInTask.stage = 0;
							sprite.zoomInTask.phase = this.timeOffset;
							sprite.zoomInTask.phaseStart = System.currentTimeMillis();

							// the zoom lasts until the next word with a later timing
							i = this.currentIndex + 1;
							while(i < this.sequenceIndices.size() &&
									(float)this.timings.get(i) == (float)this.timings.get(this.currentIndex))
								i++;
							// For example, times 1.2 s and 1.8 s give 600 ms plus lastTouchTime.
							sprite.zoomInTask.phaseDuration = (long)(((float)this.timings.get(i) - (float)this.timings
									.get(this.currentIndex)) * 1000.0f) + ReaderState.lastTouchTime;
							// The task runs every 30 ms starting immediately.
							sprite.zoomInTimer.schedule(sprite.zoomInTask, 0L, sprite.zoomInTask.tickPeriod);

							this.currentIndex++;

							// words with identical timings start together
							batch = this.currentIndex < this.timings.size() - 1 && (float)this.timings.get(
									this.currentIndex) == (float)this.timings.get(this.currentIndex - 1);
						}
					}
					else
					{
						// Every word has started. Playback stays on while any sprite still has a
						// timer and is not back at scale 1.
						this.playing = false;
						if(this.bookData.text.timings.size() <= 1 && BookPager.readMode != ReadMode.READMODE_AUTOPLAY)
							BookPager.onPlaybackStopped();

						for(i = 0; i < this.sequenceIndices.size(); i++)
						{
							ZoomAnimation sprite = (ZoomAnimation)this.sprites.get(
									((Integer)this.sequenceIndices.get(i)).intValue());
							if(sprite.zoomInTimer != null && sprite.zoomFactor.y != 1.0f)
							{
								this.playing = true;
								break;
							}
						}
						// Once all zooms have settled, timers are cancelled and detached, and
						// autoplay starts the page timer.
						if(this.playing == false)
						{
							for(i = 0; i < this.sequenceIndices.size(); i++)
							{
								ZoomAnimation sprite = (ZoomAnimation)this.sprites.get(
										((Integer)this.sequenceIndices.get(i)).intValue());
								if(sprite.zoomInTask != null)
									sprite.zoomInTask.target = null;
								if(sprite.zoomInTimer != null)
									sprite.zoomInTimer.cancel();
							}
							if(BookPager.readMode == ReadMode.READMODE_AUTOPLAY)
								this.pageView.startPageTimer(false);
						}
						if(this.playing == false && this.muted == false && ReaderState.isPlayingVoice == true && this.bookData.title !=
								null && this.bookData.title.length() > 8)
							SoundManager.playSound(this.bookData.title, ReaderState.pageLayout);

						// In multi-group pages, finishing the second-to-last group stops playback
						// and starts the page timer. Otherwise groupIndex advances and playing
						// resumes. Either way, the cursor and the three lists are reloaded for
						// groupIndex.
						if(this.playing == false && this.groupSpriteLists.size() > 1 && this.groupIndex < this.groupSpriteLists.size() - 1)
						{
							if(this.groupIndex == this.groupSpriteLists.size() - 2)
							{
								BookPager.onPlaybackStopped();
								this.pageView.startPageTimer(false);
							}
							else
							{
								this.playing = true;
								this.groupIndex++;
							}
							this.currentIndex = 0;
							this.timings = (List)this.bookData.text.timings.get(this.groupIndex);
							this.sequenceIndices = (List)this.groupIndexLists.get(this.groupIndex);
							this.sprites = (List)this.groupSpriteLists.get(this.groupIndex);
						}
					}
				}
				else if(this.elapsedSeconds > this.delayMs / 1000.0f)
				{
					for(i = 0; i < this.sequenceIndices.size(); i++)
					{
						ZoomAnimation sprite = (ZoomAnimation)this.sprites.get(
								((Integer)this.sequenceIndices.get(i)).intValue());
						if(sprite.zoomInTask != null)
							sprite.zoomInTask.target = null;
						if(sprite.zoomInTimer != null)
						{
							sprite.zoomInTimer.cancel();
						}
						sprite.zoomFactor.x = 1.0f;
						sprite.zoomFactor.y = 1.0f;
						sprite.isZooming = false;
						sprite.anchor = null;
					}
					this.playing = false;

					if(BookPager.readMode != ReadMode.READMODE_AUTOPLAY)
						BookPager.onPlaybackStopped();
					if(BookPager.readMode == ReadMode.READMODE_AUTOPLAY)
						this.pageView.startPageTimer(false);
					if(this.muted == false && ReaderState.isPlayingVoice == true && this.bookData.title !=
							null && this.bookData.title.length() > 8)
						SoundManager.playSound(this.bookData.title, ReaderState.pageLayout);
				}
			}

			// The caller's matrix is saved once, and each sprite restores it before applying its
			// own transform.
			this.canvasMatrix.set(canvas.getMatrix());

			// images drawn into a rectangle go in the first pass, text and positioned images in the second
			for(int pass = 0; pass < 2; pass++)
			{
				this.paint.setAlpha(alpha);
				this.paint.setFilterBitmap(true);

				for(i = 0; i < this.sprites.size(); i++)
				{
					canvas.setMatrix(this.canvasMatrix);

					ZoomAnimation sprite = (ZoomAnimation)this.sprites.get(i);
					// While loading, only frozen sprites draw. Frozen sprites draw at full alpha,
					// and the page alpha is put back after each one.
					if(sprite.isFrozen || loading == false)
					{
						if(sprite.isFrozen)
							paint.setAlpha(0xFF);
						if(sprite.isImage)
						{
							Bitmap bitmap;
							// A zooming image shows its highlight bitmap when it has one.
							if(sprite.isZooming == false || sprite.preview == null)
								bitmap = sprite.thumbnail;
							else
								bitmap = sprite.preview;
							if(bitmap == null)
								continue;

							boolean isSelected = false;
							// With showSelection set, selected sprites are left out of this pass
							// and drawn by the selection pass below.
							if(showSelection)
							{
								for(k = 0; k < this.selectedIndices.size(); k++)
								{
									if((ZoomAnimation)this.sprites.get(((Integer)this.selectedIndices.get(k)).
										intValue()) == sprite)
									{
										isSelected = true;
										break;
									}
								}
							}
							if(isSelected)
								continue;

							// Positioned images draw in the second pass only when not paused,
							// unless they are frozen.
							if((sprite.isPositioned && paused == false && pass == 1) ||
									(sprite.isPositioned && sprite.isFrozen && pass == 1))
							{
								canvas.setMatrix(this.canvasMatrix);

								// The bitmap is scaled to the quad by bitmapScale, moved to topRight,
								// then rotated by `rotation` degrees about its centre and zoomed. With
								// an anchor, rotation comes before the zoom. Without one, it
								// comes after.
								this.tempMatrix.reset();
								float scaleX = 1.0f, scaleY = 1.0f;
								if(sprite.anchor != null)
								{
									this.tempMatrix.preScale(sprite.bitmapScale.x, sprite.bitmapScale.y);
									float x = sprite.imageRef.topRight.x;
									float y = sprite.imageRef.topRight.y;
									this.tempMatrix.postTranslate(x, y);
									this.tempMatrix.postRotate(
										sprite.rotation,
										x + bitmap.getWidth() * sprite.bitmapScale.x / 2.0f,
										y + bitmap.getHeight() * sprite.bitmapScale.y / 2.0f);

									if(sprite.word.equals("") == false)
									{
										scaleX = sprite.zoomFactor.x;
										scaleY = sprite.zoomFactor.y;
									}

									tempMatrix.postScale(
										scaleX,
										scaleY,
										sprite.anchor.x,
										sprite.anchor.y);
								}
								else
								{
									this.tempMatrix.preScale(sprite.bitmapScale.x, sprite.bitmapScale.y);
									float x = sprite.imageRef.topRight.x;
									float y = sprite.imageRef.topRight.y;
									this.tempMatrix.postTranslate(x, y);

									if(sprite.word.equals("") == false)
									{
										scaleX = sprite.zoomFactor.x;
										scaleY = sprite.zoomFactor.y;
									}

									tempMatrix.postScale(
										scaleX,
										scaleY,
										bitmap.getWidth() * sprite.bitmapScale.x / 2.0f + x,
										bitmap.getHeight() * sprite.bitmapScale.y / 2.0f + y);

									this.tempMatrix.postRotate(
										sprite.rotation,
										x + bitmap.getWidth() * sprite.bitmapScale.x / 2.0f,
										y + bitmap.getHeight() * sprite.bitmapScale.y / 2.0f);
								}

								canvas.drawBitmap(bitmap, this.tempMatrix, this.paint);
							}
							else if(sprite.isPositioned == false && pass == 0)
							{
								// An unpositioned image is drawn opaque into the rect from its
								// mapped corners, grown about its centre by the zoom. For example,
								// a 100 px wide rect at zoom 1.2 grows 10 px on each side. The
								// canvas is then rotated about that centre.
								canvas.setMatrix(this.canvasMatrix);
								int prevAlpha = this.paint.getAlpha();
								paint.setAlpha(0xFF);
								sprite.zoomMatrix.set(sprite.baseMatrix);
								sprite.zoomMatrix.postConcat(this.baseMatrix);

								topLeftPoint[0] = sprite.imageRef.topLeft.x;
								topLeftPoint[1] = sprite.imageRef.topLeft.y;
								bottomRightPoint[0] = sprite.imageRef.topRight.x;
								bottomRightPoint[1] = sprite.imageRef.topRight.y;

								sprite.zoomMatrix.mapPoints(bottomRightPoint);
								sprite.zoomMatrix.mapPoints(topLeftPoint);

								tempRect.left = 0;
								tempRect.top = 0;
								tempRect.right = bitmap.getWidth();
								tempRect.bottom = bitmap.getHeight();

								tempRectF.left = (int)topLeftPoint[0];
								tempRectF.top = (int)topLeftPoint[1];
								tempRectF.right = (int)bottomRightPoint[0];
								tempRectF.bottom = (int)bottomRightPoint[1];
								float w = tempRectF.right - tempRectF.left;
								float h = tempRectF.bottom - tempRectF.top;

								tempRectF.left -= (sprite.zoomFactor.x - 1.0f) * w / 2.0f;
								tempRectF.right += w * (sprite.zoomFactor.x - 1.0f) / 2.0f;
								tempRectF.top -= (sprite.zoomFactor.y - 1.0f) * h / 2.0f;
								tempRectF.bottom += h * (sprite.zoomFactor.y - 1.0f) / 2.0f;

								rotatedCanvasMatrix.set(this.canvasMatrix);

								this.rotateMatrix.reset();
								rotateMatrix.setRotate(sprite.rotation, tempRectF.left + (tempRectF.right - tempRectF.left) /
									2.0f, tempRectF.top +
									(tempRectF.bottom - tempRectF.top) / 2.0f);
								rotatedCanvasMatrix.preConcat(rotateMatrix);
								canvas.setMatrix(rotatedCanvasMatrix);

								canvas.drawBitmap(bitmap, tempRect, tempRectF, this.paint);
								// The page alpha is restored for the sprites that follow.
								this.paint.setAlpha(prevAlpha);
							}
						}
						else if(paused == false && pass == 1)
						{
							// Text sprites draw only in the second pass and only while not paused.
							this.paint.setFilterBitmap(true);
							canvas.setMatrix(this.canvasMatrix);
							this.tempMatrix.reset();
							// Positions are rounded to whole pixels, and textScaleX stretches
							// the sprite horizontally.
							this.tempMatrix.postTranslate(Math.round(sprite.position.x), Math.round(sprite.position.y));
							if(sprite.anchor != null)
								this.tempMatrix.postScale(sprite.textScaleX * sprite.zoomFactor.x, sprite.zoomFactor.y,
										sprite.anchor.x, sprite.anchor.y);
							else
								this.tempMatrix.postScale(sprite.textScaleX * sprite.zoomFactor.x, sprite.zoomFactor.y,
										sprite.position.x + sprite.thumbnail.getWidth() / 2.0f,
										sprite.zoomFactor.y + sprite.position.y + sprite.thumbnail.getHeight() / 2.0f);
							// Rotations within 0.1 degrees of zero are stored back as 0.1, and the
							// sprite keeps that value for later frames.
							if(sprite.rotation < 0.1f && sprite.rotation > -0.1f)
								sprite.rotation = 0.1f;
							this.tempMatrix.postRotate(sprite.rotation, sprite.focus.x, sprite.focus.y);
							// drewSprite records that at least one highlighted word has been
							// drawn.
							if(sprite.isZooming)
							{
								canvas.drawBitmap(sprite.preview, this.tempMatrix, this.paint);
								this.drewSprite = true;
							}
							else if(sprite.thumbnail != null)
								canvas.drawBitmap(sprite.thumbnail, this.tempMatrix, this.paint);
						}
						if(sprite.isFrozen)
							paint.setAlpha(alpha);
					}
				}

				// The selection overlay draws after the normal sprites in each pass, so it sits on
				// top. It is skipped when selectedCount exceeds the active group's size, since the
				// indices point into that group.
				if(showSelection && this.selectedCount <= this.sprites.size())
				{
					canvas.setMatrix(this.canvasMatrix);
					paint.setAlpha(alpha);
					for(i = 0; i < this.selectedIndices.size(); i++)
					{
						ZoomAnimation sprite = (ZoomAnimation)this.sprites.get(
								((Integer)this.selectedIndices.get(i)).intValue());
						if(sprite.isFrozen)
							paint.setAlpha(0xFF);
						if(sprite.isImage)
						{
							if(sprite.isPositioned && pass == 1)
							{
								Bitmap preview = sprite.preview;

								canvas.setMatrix(this.canvasMatrix);

								this.tempMatrix.reset();
								// While the splash is shown, the hover and press scales are used.
								// Otherwise the word zoom factors are used.
								float px = ReaderState.hoverScale;
								float py = ReaderState.pressScale;
								if(ReaderState.isSplashShown == false)
								{
									px = ReaderState.wordZoomX;
									py = ReaderState.wordZoomY;
								}

								float x;
								float y;
								if(sprite.anchor != null)
								{
									this.tempMatrix.preScale(sprite.bitmapScale.x, sprite.bitmapScale.y);
									x = sprite.imageRef.topRight.x;
									y = sprite.imageRef.topRight.y;
									this.tempMatrix.postTranslate(x, y);
									tempMatrix.postScale(px, py, sprite.anchor.x, sprite.anchor.y);
								}
								else
								{
									this.tempMatrix.preScale(sprite.bitmapScale.x, sprite.bitmapScale.y);
									x = sprite.imageRef.topRight.x;
									y = sprite.imageRef.topRight.y;
									this.tempMatrix.postTranslate(x, y);

									tempMatrix.postScale(
											px,
											py,
											preview.getWidth() * sprite.bitmapScale.x / 2.0f + x,
											preview.getHeight() * sprite.bitmapScale.y / 2.0f + y);
								}

								this.tempMatrix.getValues(this.matrixValues);

								this.tempMatrix.postRotate(
										sprite.rotation,
										x + preview.getWidth() * sprite.bitmapScale.x / 2.0f,
										y + preview.getHeight() * sprite.bitmapScale.y / 2.0f);

								canvas.drawBitmap(preview, tempMatrix, this.paint);
							}
							else if(sprite.isPositioned == false && pass == 0)
							{
								canvas.setMatrix(this.canvasMatrix);
								int prevAlpha = this.paint.getAlpha();
								paint.setAlpha(0xFF);
								sprite.zoomMatrix.set(sprite.baseMatrix);
								sprite.zoomMatrix.postConcat(this.baseMatrix);

								topLeftPoint[0] = sprite.imageRef.topLeft.x;
								topLeftPoint[1] = sprite.imageRef.topLeft.y;
								bottomRightPoint[0] = sprite.imageRef.topRight.x;
								bottomRightPoint[1] = sprite.imageRef.topRight.y;

								sprite.zoomMatrix.mapPoints(bottomRightPoint);
								sprite.zoomMatrix.mapPoints(topLeftPoint);

								tempRect.left = 0;
								tempRect.top = 0;
								tempRect.right = sprite.preview.getWidth();
								tempRect.bottom = sprite.preview.getHeight();

								tempRectF.left = (int)topLeftPoint[0];
								tempRectF.top = (int)topLeftPoint[1];
								tempRectF.right = (int)bottomRightPoint[0];
								tempRectF.bottom = (int)bottomRightPoint[1];
								float w = tempRectF.right - tempRectF.left;
								float h = tempRectF.bottom - tempRectF.top;

								// Unpositioned selected images grow by the fixed word zoom instead
								// of the sprite's own zoom factor.
								tempRectF.left -= (ReaderState.wordZoomX - 1.0f) * w / 2.0f;
								tempRectF.right += w * (ReaderState.wordZoomX - 1.0f) / 2.0f;
								tempRectF.top -= (ReaderState.wordZoomY - 1.0f) * h / 2.0f;
								tempRectF.bottom += h * (ReaderState.wordZoomY - 1.0f) / 2.0f;

								this.rotatedCanvasMatrix.set(this.canvasMatrix);

								this.rotateMatrix.reset();
								rotateMatrix.setRotate(sprite.rotation, tempRectF.left + (tempRectF.right -
										tempRectF.left) / 2.0f, tempRectF.top + (tempRectF.bottom - tempRectF.top) / 2.0f);
								rotatedCanvasMatrix.preConcat(rotateMatrix);
								canvas.setMatrix(this.rotatedCanvasMatrix);

								canvas.drawBitmap(sprite.preview, tempRect, tempRectF, this.paint);
								this.paint.setAlpha(prevAlpha);
							}
						}
						else if(pass == 1)
						{
							// A selected word is scaled by the word zoom about its bitmap centre,
							// so the translation subtracts half the extra size. For example,
							// textWidth 100, textScaleX 1 and wordZoomX 1.2 shift it 10 px left.
							scaleMatrix.reset();
							tempMatrix.set(canvasMatrix);
							this.scaleMatrix.preScale(sprite.textScaleX * ReaderState.wordZoomX,
									ReaderState.wordZoomY);
							this.scaleMatrix.postTranslate(sprite.position.x -
									(sprite.textScaleX * ReaderState.wordZoomX - 1.0f) * sprite.textWidth / 2.0f, sprite.position.y -
									(ReaderState.wordZoomY - 1.0f) * sprite.scaleYValue / 2.0f);

							this.scaleMatrix.postRotate(
									sprite.rotation,
									sprite.focus.x,
									sprite.focus.y);

							tempMatrix.preConcat(this.scaleMatrix);
							canvas.setMatrix(tempMatrix);
							canvas.drawBitmap(sprite.preview, 0.0f, 0.0f, this.paint);
						}
						if(sprite.isFrozen)
							paint.setAlpha(alpha);
					}
				}
			}

			// In autoplay, drawing continues to report activity unless the page is set to flip
			// instantly.
			return this.playing || (BookPager.readMode == ReadMode.READMODE_AUTOPLAY &&
					bookData.pageInfo.instantEndFlip == false);
		}
		return false;
	}

	Matrix canvasMatrix;

	Matrix tempMatrix;

	Rect tempRect;

	RectF tempRectF;

	float[] topLeftPoint;

	float[] bottomRightPoint;

	Matrix rotatedCanvasMatrix;

	Matrix rotateMatrix;

	float[] matrixValues;

	Matrix scaleMatrix;

	float pageOffset;

	/**
	 * Selects every run of consecutive sprites whose words match the words of anim.highlight,
	 * ignoring case. For the occurrence-th match (1-based), it records the first sprite's
	 * position and typeface. Returns whether any match held no image sprite.
	 */
	public final boolean highlightWord(AnimatedText anim, int occurrence)
	{
		ArrayList words = new ArrayList();

		// splitWords can produce empty strings, so they are dropped before matching.
		PageRenderer.splitWords(anim.highlight, words);
		for(int i = 0; i < words.size(); i++)
		{
			if(((String)words.get(i)).equals(""))
			{
				words.remove(i);
				i--;
			}
		}
		if(words.size() == 0)
			return false;

		matchX = 0;
		matchY = 0;

		// The default match typeface comes from the page font, except for the one named family,
		// which maps to null.
		if(bookData.text.font != null && bookData.text.font.name != null && bookData.text.font.name.equals("helvetica") == true)
			matchTypeface = null;
		else
			matchTypeface = bookData.text.font.typeface;

		int count = 0;
		this.selectedSprites.clear();

		// A second pass runs only when the last word is "!" or "?", and retries without it.
		// Sprites selected in the first pass can be added again.
		for(int n = 0; n < 2; n++)
		{
			if(n == 1)
			{
				String last = (String)words.get(words.size() - 1);

				if(last.equals("!") == false && last.equals("?") == false)
					continue;
				words.remove(words.size() - 1);
			}

			for(int k = 0; k < sprites.size(); k++)
			{
				// A sprite with no bitmap, such as an image that failed to load, cannot start a
				// match.
				if(((ZoomAnimation)sprites.get(k)).thumbnail == null)
					continue;

				int i = 0;
				int matchLength = 0;
				boolean matched;
				// Sprites are compared in order against the words, ignoring case. A hyphen sprite
				// is skipped and still counted in matchLength, so the words "well" and "known"
				// against the sprites "well", "-", "known" give a matchLength of 3.
				while(true)
				{
					if(i < words.size() && k + matchLength < sprites.size())
					{
						String next = ((ZoomAnimation)sprites.get(k + matchLength)).word;

						// a hyphen sprite is skipped unless the word itself is a hyphen
						if(next.equals("-") && ((String)words.get(i)).equals("-") == false)
						{
							matchLength++;
							continue;
						}

						// For one specific comparison result, each straight apostrophe in the
						// search word is replaced by the sprite's character at the same position,
						// and the word is compared again.
						if(next.compareToIgnoreCase((String)words.get(i)) == 8178)
						{
							String fixed = (String)words.get(i);
							for(int j = 0; j < fixed.length(); j++)
							{
								if(fixed.charAt(j) == '\'')
								{
									fixed = fixed.replace('\'', next.charAt(j));
									words.set(i, fixed);
								}
							}
						}

						if(next.compareToIgnoreCase((String)words.get(i)) == 0)
						{
							i++;
							matchLength++;
							continue;
						}
						matched = false;
					}
					else
						matched = i == words.size();
					break;
				}

				if(matched)
				{
					// A match that contains an image sprite is still selected but not counted, so
					// occurrence counts only text matches.
					boolean textOnly = true;
					for(i = 0; i < matchLength; i++)
					{
						boolean alreadySelected = false;
						for(int h = 0; h < selectedIndices.size(); h++)
						{
							if(((Integer)selectedIndices.get(h)).intValue() == k + i)
							{
								alreadySelected = true;
								break;
							}
						}

						if(alreadySelected == false)
							selectedCount++;
						selectedIndices.add(k + i);
						selectedSprites.add(k + i);
						textOnly = ((ZoomAnimation)sprites.get(k + i)).isImage ? false : textOnly;
					}
					if(textOnly)
						count++;
					if(count == occurrence)
					{
						matchX = ((ZoomAnimation)sprites.get(k)).textPos.x;
						matchY = ((ZoomAnimation)sprites.get(k)).textPos.y;

						if(((ZoomAnimation)sprites.get(k)).fontName != null &&
								((ZoomAnimation)sprites.get(k)).fontName.equals("helvetica") == false)
							matchTypeface = ((ZoomAnimation)sprites.get(k)).typeface;
						else
							matchTypeface = null;
					}
					// Jumps past the matched sprites, and the loop's own increment supplies the
					// final step.
					k += matchLength - 1;
				}
			}
		}
		return count > 0;
	}

	public final boolean startPlayback()
	{
		// busy blocks re-entry, and a group 0 with no narrated words cannot start.
		if(busy)
			return false;
		if(this.sequenceIndices.size() == 0)
			return false;
		busy = true;
		// With no timings, autoplay hands over to the page timer, and the call returns true
		// without starting narration.
		if(this.timings.size() == 0)
		{
			if(BookPager.readMode == ReadMode.READMODE_AUTOPLAY)
				pageView.startPageTimer(true);
			else
				busy = false;
			return true;
		}

		// Narration starts only when no sound is playing and the page is not muted. This is the
		// only place in startPlayback that sets playing, and delayMs gets 1500 ms of grace on top
		// of the narration length.
		if(SoundManager.isAnyPlaying() == false && this.muted == false)
		{
			this.delayMs = SoundManager.playSoundOfType(
					this.bookData.text.narration, ReaderState.narrationVolume, 2);
			SoundManager.resumePaused();
			this.delayMs += 1500.0f;
			this.playing = true;
			if(BookPager.readMode != ReadMode.READMODE_AUTOPLAY)
				BookPager.onPlaybackStarted();
		}

		// The cursor returns to the start of group 0 even when no sound was started.
		this.pageIndex = 0;
		this.elapsedSeconds = 0;
		this.currentIndex = 0;
		this.resetTime = true;
		busy = false;
		this.started = true;
		this.groupIndex = 0;
		this.timings = (List)this.bookData.text.timings.get(0);
		this.sequenceIndices = (List)this.groupIndexLists.get(0);
		this.sprites = (List)this.groupSpriteLists.get(0);
		// Pages with several narration groups also report the start.
		if(this.bookData.text.timings.size() > 1)
			BookPager.onPlaybackStarted();

		return true;
	}

	/**
	 * Stops any sound, resets the cursor, returns each sprite in the active group to the page text
	 * colour and rest scale, and clears the selection. restartPending is set unless a rebuild is
	 * pending, so drawPage's rebuild path does not also trigger a restart.
	 */
	public final void stopPlayback()
	{
		this.pageIndex = 0;
		this.elapsedSeconds = 0;
		this.currentIndex = 0;

		if(SoundManager.isAnyPlaying() == true)
			SoundManager.stopPlaying();
		if(this.needsRebuild == false)
			this.restartPending = true;

		this.playing = false;
		for(int i = 0; i < sprites.size(); i++)
		{
			ZoomAnimation sprite = (ZoomAnimation)sprites.get(i);
			// The page's text colour is parsed again for each sprite.
			sprite.textColor = Color.parseColor(bookData.text.color);
			sprite.style = Paint.Style.FILL;
			if(sprite.zoomInTimer != null)
				sprite.zoomInTimer.cancel();
			sprite.zoomFactor.x = sprite.zoomFactor.y = 1;
			sprite.isZooming = false;
		}
		this.selectedIndices.clear();
		this.selectedSprites.clear();
		this.started = false;

		BookPager.onPlaybackStopped();
	}

	/**
	 * Restarts the page clock, so the fade-in and the wait before narration run again.
	 */
	public final void resetState()
	{
		this.elapsedMs = 0;
		this.dirty = true;
		this.animFinished = false;
	}

	/**
	 * Splits a word string with the same markup rules as layoutRun, so the words line up with
	 * sprite words. The output can contain empty strings, and its word characters differ from
	 * layoutRun's, with no ':', ',' or guillemets.
	 */
	private static void splitWords(String word, ArrayList elements)
	{
		char ch;
		int segmentStart = 0;
		String elem = "";
		int bold = 0;
		int italic = 0;
		int i, segmentEnd;

		// Worked case "Hi there": the space flushes "Hi" and skips itself, and the final 'e'
		// flushes "there", giving ["Hi","there"].
		for(i = 0, segmentEnd = 0; i < word.length();)
		{
			ch = word.charAt(i);
			if((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '\u2019' ||
					ch == '\'' || ch == '\u00BE' || ch == '#' || ch == '\u00E9')
			{
				elem = elem.concat(word.substring(i, i + 1));
				i++;
				segmentEnd++;

				if(i == word.length())
				{
					elements.add(word.substring(segmentStart, segmentEnd));
					bold = 0;
					italic = 0;
				}
			}
			else
			{
				// Opening markers step both cursors and set a flag, so they never appear in a
				// word.
				if(ch == '{')
				{
					i++;
					segmentEnd++;
					segmentStart++;
					italic = 1;
					continue;
				}
				else if(ch == '}')
				{
					i++;
				}
				else if(ch == '[')
				{
					i++;
					segmentEnd++;
					segmentStart++;
					bold = 1;
					continue;
				}
				else if(ch == ']')
				{
					i++;
				}

				String segment = word.substring(segmentStart, segmentEnd);

				elements.add(segment);
				segmentStart += segment.length();
				// After a styled segment, both cursors step one extra character past the closing
				// marker.
				if(italic == 1 || bold == 1)
				{
					segmentStart++;
					segmentEnd++;
				}
				if(ch != ' ' && ch != 0x00A0 && ch != '\uC2A0' && ch != '\t' && ch != '}' && ch != ']')
					elem = word.substring(i, i + 1);
				else
				{
					segmentStart++;
					elem = "";
				}
				// Hyphens and the dash token become separate elements, as layoutRun makes them
				// separate sprites.
				if(elem.equals("-") || elem.equals(BookPager.dashToken))
				{
					elements.add(elem);
					segmentStart += elem.length();
					elem = "";
				}
				i++;
				segmentEnd++;
				if(i == word.length())
				{
					elem = word.substring(segmentStart, segmentEnd);
					elements.add(elem);
					segmentStart += elem.length();
					bold = 0;
					italic = 0;
				}
			}
		}
	}
}
