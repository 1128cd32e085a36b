/*
 * Draws one pane of a story page and turns touches into sounds and page moves. startPage loads the
 * page bitmap, sets the camera poses for the arrival direction, maps tap regions and hotspots into
 * this pane's screen space, and prepares hints and snow. onDraw runs as a self-invalidating loop
 * that advances the camera, hotspot alphas, snow, text tiles and hints by each frame's elapsed
 * time. onTouchEvent sends presses to the read-aloud timer, and sends releases to swipes, links,
 * the menu dialog, tap regions and word taps. onTurnDone tears everything down.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;

/**
 * A story page view. It draws the page bitmap with its camera transition, hotspots, snow, text and
 * hints, and turns taps and swipes into word sounds, region words and page turns.
 */
public final class StoryPageView extends PageTurnLayout {
    /**
     * Seconds, counted after transitionLength, before the swipe, tap and word hints appear.
     * startPage fills them from the page settings or from the narration length.
     */
    float swipeHintDelay;
    float tapHintDelay;
    float wordHintDelay;
    /**
     * The pane's camera as adjusted by startPage for the arrival direction. onDraw interpolates
     * between its start and end poses.
     */
    Quad currentTransform;
    /**
     * The return-to-menu dialog while it is open; setupPages cancels and drops it.
     */
    public AlertDialog mainMenuDialog;
    /**
     * Set when the return-to-menu dialog opens and cleared by onLeave.
     */
    boolean isLoaded = false;
    int resetMode;
    /**
     * Written by the pause phases of the hand hints; the alpha actually drawn comes from a local
     * value.
     */
    int hintAlpha;
    /**
     * Where the hand image is drawn this frame, shared by all hand hints.
     */
    PointF hintPosition;
    PointF tapHintPosition;
    PointF wordHintPosition;
    float hintTimer;
    int hintPhase;
    Bitmap touchHintImage;
    Bitmap tapHintImage;
    Bitmap wordHintImage;
    /**
     * True from the hand's injected tap until its pause ends; it drives the expanding ring.
     */
    boolean touchHintActive;
    float touchHintTimer;
    /**
     * Narration state. onDraw sets it from drawPage's result on each frame, and the stop paths
     * clear it at once.
     */
    private boolean isReading;
    /**
     * Word tiles created by tap-region hits, in creation order. onDraw advances and draws them,
     * then removes the slots its draw loop has set to null.
     */
    private List activeTiles;
    /**
     * Built by startPage with one ClipInfo per page region, each holding its region index and its
     * mapped bounds.
     */
    private List hitRegions;
    /**
     * The press time after ACTION_DOWN, then the press length in ms after a release or flipPage.
     */
    long touchDownTime;
    /**
     * Timer of the automatic page turn started by startPageTimer.
     */
    Timer pageTimer;
    /**
     * Timer of the 50 ms read-aloud trigger; a restart cancels the old one first.
     */
    Timer readAloudTimer;
    /**
     * Timer that plays a tally region's word sound after tallyDelay.
     */
    Timer wordTimer;
    TimedTriggerTask readAloudTask;
    FlagClearTask pageTurnTask;
    SoundPlayTask wordSoundTask;
    float touchStartX;
    /**
     * Milliseconds of the pane snow's fade-in, counted only after transitionLength.
     */
    long snowFadeTime;
    BitmapLoader bitmapLoader;
    public Bitmap pageBitmap2;
    /**
     * Camera delay and duration in ms, and the ms since the first animating frame, which is -1
     * before that frame.
     */
    long transitionDelay;
    long transitionDuration;
    long animationTime;
    /**
     * Set once the camera reaches its end pose. Until then presses are consumed, and releases
     * reach only swipes, links and the menu marker.
     */
    boolean transitionDone;
    BookPage currentPage;
    /**
     * Eases the camera's progress so it is slow at both ends.
     */
    Interpolator pageInterpolator;
    /**
     * Milliseconds of animationTime before the text draws unconditionally, the pane snow fades in
     * and hints may start.
     */
    long transitionLength;
    /**
     * Screen boxes of the tap and word hint images, used as the pivots of their shrink.
     */
    Rect tapHintRect;
    Rect wordHintRect;
    Interpolator hintInterpolator;

    PointF pageScale = new PointF();
    PointF scratchPoint = new PointF();
    Matrix pageMatrix3 = new Matrix();
    /**
     * Seconds since hints became eligible, shared by the hand hints and the plain swipe hint.
     */
    float hintElapsed = 0.0f;
    /**
     * Clocks, in seconds, of the plain tap and word hints. The user's tap resets them so that the
     * linger time counts from the tap.
     */
    float tapHintElapsed = 0.0f;
    float wordHintElapsed = 0.0f;
    /**
     * Seconds into a fade-in or shrink. Every hint that fades or shrinks shares it and resets it
     * when its own fade starts.
     */
    float fadeElapsed = 0.0f;
    /**
     * Seconds into the pulse that follows a fade-in, shared by the plain hints.
     */
    float pulseElapsed = 0.0f;
    boolean hintShowing = false;
    /**
     * tapHintDone is set by the first tap-region tile, and wordHintDone by the first word tap or
     * by startReading. Each switches its plain hint from pulsing to lingering and shrinking.
     */
    boolean tapHintDone = false;
    boolean wordHintDone = false;
    int tapHintAlpha = 0;
    int wordHintAlpha = 0;
    /**
     * Set when this view hands its text over in a linked move; from then on onDraw draws nothing.
     */
    boolean drawSuspended = false;
    /**
     * Camera offset and scale of the last drawn frame, kept so that an interrupted transition
     * freezes where it was.
     */
    PointF currentOffset = new PointF();
    PointF currentScale = new PointF();
    /**
     * Copy of the pager's position for this pane.
     */
    PagePosition currentPosition = new PagePosition();
    /**
     * When set, the next onDraw asks the pager to turn forward, or to leave the book from its last
     * pane.
     */
    boolean advanceRequested = false;
    /**
     * Set when startPage has loaded the pane and finished its setup.
     */
    boolean pageReady = false;
    /**
     * Allows presses to start the press path; every release sets it true.
     */
    boolean touchEnabled = true;
    /**
     * When set, onDraw draws only the text and the repeated background. The linked move sets it on
     * the incoming pane.
     */
    boolean animationSkipped = false;
    private float pageCenterX = 1.0f;
    Matrix canvasMatrix;
    Matrix pageDrawMatrix = new Matrix();
    Matrix transitionMatrix = new Matrix();
    /**
     * Set by releases and by flipPage, and cleared when the read-aloud timer restarts.
     */
    boolean touchReleased = false;
    /**
     * Set when a read-aloud trigger timer starts, and cleared by startReading.
     */
    boolean autoReadActive = false;
    /**
     * Cleared when narration is stopped for a read-aloud press. Word taps stay blocked until a
     * later tap path sets it again.
     */
    boolean inputEnabled = true;
    /**
     * Set while a swipe or turn request is in hand. While it is set, onTouchEvent consumes every
     * event, and flipPage and onLeave do nothing.
     */
    boolean dragging = false;
    /**
     * Set around the narration toggle, so a tap arriving mid-toggle is dropped.
     */
    boolean toggleBusy = false;
    /**
     * Parallel lists. This pane's fixed overlays come first, in hotspot order, then the moving
     * hotspots of hotspotPage with matrices rebuilt every frame.
     */
    ArrayList hotspotBitmaps = new ArrayList<>();
    ArrayList hotspotMatrices = new ArrayList<>();
    /**
     * The last pane of this page that has hotspots. Its moving hotspots are drawn on every pane of
     * the page.
     */
    BookPage hotspotPage = null;
    /**
     * Set to hotspotPage when one of its moving hotspots has a hitRect; releases are then tested
     * against those rects.
     */
    BookPage linkPage = null;
    /**
     * Set while onTouchEvent walks activeTiles, so onDraw leaves null slots in place.
     */
    boolean updatingTiles = false;
    /**
     * Set once onDraw has asked the pager to move on, so that request is made only once.
     */
    boolean leavingPage = false;
    /**
     * The zoom the page bitmap was loaded for.
     */
    float bitmapScale = 1.0f;
    Rect backgroundRect = new Rect();
    /**
     * Scratch objects reused on every frame.
     */
    Matrix flakeMatrix = new Matrix();
    Matrix layerMatrix = new Matrix();
    float[] srcPoints = new float[2];
    float[] dstPoints = new float[2];
    Random random = new Random();
    Matrix hintShrinkMatrix = new Matrix();
    RectF debugRect = new RectF();
    Rect textBounds = new Rect();
    /**
     * When true, swipes are refused and a press on the return marker calls onLeave.
     */
    boolean locked = false;
    float hintRotation = 0.0f;
    Matrix hintMatrix = new Matrix();
    /**
     * Scale the loader applied to the page bitmap. Outline regions multiply this pane's end scale
     * by it.
     */
    float loaderScaleX = 1.0f;
    float loaderScaleY = 1.0f;
    int lastIndex;

    public StoryPageView(Context context) {
        super(context);

        // Every view of this class is a story page.
        pageType = PageType.PAGETYPE_STORY;
        ReaderState.isUsedAlerts = false;
        appContext = context;
        bookState = new PageRenderer();
        paint = new Paint();
        lastIndex = 0;
        isTouchDown = false;
        pageGap = 0.0f;
        touchOffset = new PointF(0.0f, 0.0f);

        // The corner marker starts as the unpressed image; a press inside clipRect swaps it.
        cachedBitmap = BookPager.returnBitmap;
        // clipRect holds BookPager.returnBounds itself, not a copy, so changes through either
        // reference are shared.
        clipRect = BookPager.returnBounds;
        // Cleared so that onDraw is called for this view.
        setWillNotDraw(false);
    }

    /** Alpha that swings back and forth between the element's minimum and maximum. */
    private static int pulseAlpha(PaneOverlay element, long delta) {
        float progress = 1.0F;
        float clamped = 0.0F;
        // pulseTime runs between 0 and pulsePeriod seconds and reverses at each end. With min 50,
        // max 250, a 2 s period and pulseTime 0.5 s, alpha is 50 + 0.25 * 200 = 100.
        float ratio = element.pulseTime / element.pulsePeriod;
        // The frame that overshoots returns maxAlpha and turns the direction. A frame that
        // undershoots returns minAlpha and turns it back.
        if (ratio > 1.0F) {
            element.pulseTime = element.pulsePeriod;
            element.pulseRising = false;
        } else {
            progress = ratio;
        }

        // A negative ratio comes from a falling pulse that passed 0, and it turns the direction
        // back to rising.
        if (progress < 0.0F) {
            element.pulseTime = 0.0F;
            element.pulseRising = true;
        } else {
            clamped = progress;
        }

        // The clock moves after the alpha is chosen, so each frame shows the state before its own
        // delta.
        if (element.pulseRising) {
            // delta is in milliseconds, pulseTime in seconds.
            element.pulseTime += delta / 1000.0F;
        } else {
            element.pulseTime -= delta / 1000.0F;
        }

        // clamped stays within 0..1, so the result stays between minAlpha and maxAlpha.
        return (int) (clamped * (element.maxAlpha - element.minAlpha)) + element.minAlpha;
    }

    /**
     * Tries a tap on a word or on the read area. Word taps need bookmark mode, no narration in
     * progress and input enabled. A hit on a word is always consumed, even when no zoom starts.
     */
    private boolean handleTap(float tapX, float tapY) {
        if (ReaderState.wordTaps && !isReading && inputEnabled) {
            // Words are tested in reading order. sequenceIndices maps each reading position i to
            // an index into sprites.
            for (int i = 0; i < bookState.sequenceIndices.size(); i++) {
                String word = ((ZoomAnimation) bookState.sprites.get((Integer) bookState.sequenceIndices.get(i))).word;
                if (word != null && !word.equals("")) {
                    RectF area = ((ZoomAnimation) bookState.sprites.get((Integer) bookState.sequenceIndices.get(i))).area;
                    // Bounds are strict, so a tap exactly on a word's edge misses it.
                    if (tapX > area.left && tapX < area.right && tapY > area.top && tapY < area.bottom) {
                        PageRenderer renderer = bookState;
                        // While the renderer reads aloud, the tap is consumed without zooming any
                        // word.
                        if (!renderer.playing) {
                            // zoomPositions holds the reading positions to zoom, starting with the
                            // tapped word alone.
                            ArrayList zoomPositions = new ArrayList<>();
                            zoomPositions.add(i);
                            ZoomAnimation sprite = (ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(i));
                            // Clearing anchor keeps a group centre left by an earlier group zoom
                            // off this single word.
                            sprite.anchor = null;
                            int activeCount = 0;
                            for (int j = 0; j < renderer.sprites.size(); j++) {
                                // activeCount is summed over every sprite, not only over the words
                                // in reading order.
                                activeCount += ((ZoomAnimation) renderer.sprites.get(j)).activeCount;
                            }

                            // The sum of activeCount over all elements caps running zooms. With 4
                            // or more running, the tap is consumed and nothing starts.
                            if (activeCount <= 3) {
                                // A word that is still zooming out is restarted. Its task is
                                // detached, its count dropped (never below 0) and its timer
                                // cancelled before a fresh one starts below.
                                if (sprite.zoomOutTimer != null) {
                                    if (sprite.zoomOutTask != null) {
                                        sprite.zoomOutTask.target = null;
                                    }

                                    // The restarted word's count drops by one because the start
                                    // loop below raises it again.
                                    sprite.activeCount--;
                                    if (sprite.activeCount < 0) {
                                        sprite.activeCount = 0;
                                    }

                                    sprite.zoomOutTimer.cancel();
                                }

                                // lower is the tapped word in lowercase; both name choices start
                                // from it.
                                String lower = sprite.word.toLowerCase();
                                String soundName = "word_".concat(PageRenderer.toSoundKey(lower));
                                // The first choice is "word_" plus toSoundKey of the lowercase
                                // word. Whether the raw resource "a_" plus that name exists
                                // decides if the fallback below is used.
                                String resourceName = "a_" + soundName;
                                if (ReaderState.appContext.getResources().getIdentifier(resourceName, "raw", ReaderState.packageName) == 0) {
                                    // Fallback name: strip . , : ! ? space and apostrophe, turn
                                    // hyphens into underscores, and drop curly quotes at either
                                    // end. "Don't-stop!" becomes "word_dont_stop". A word made
                                    // only of stripped characters leaves an empty string, and
                                    // charAt(0) throws on it.
                                    String stripped = lower.toLowerCase().replaceAll("[.,:!? ']", "").replaceAll("[-]", "_");
                                    if (stripped.charAt(0) == '\u201c') {
                                        stripped = stripped.substring(1);
                                    }

                                    soundName = "word_" + (stripped.charAt(stripped.length() - 1) == '\u201d'
                                            ? stripped.substring(0, stripped.length() - 1) : stripped);
                                }

                                // matched stops the group search at the first entry that applies.
                                boolean matched = false;
                                // occurrence is the 1-based count of this word among the words up
                                // to and including the tapped one. Tapping the second "the" in
                                // "the cat saw the dog" gives 2. It is computed only when word
                                // groups exist.
                                int occurrence = 0;
                                if (renderer.bookData.text.wordGroups.size() > 0) {
                                    for (int j = 0; j < i + 1; j++) {
                                        occurrence = ((ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(j))).word.equals(sprite.word)
                                                ? occurrence + 1 : occurrence;
                                    }
                                }

                                // A word group entry reads "word,occurrence,sound[,from,to]"
                                for (int j = 0; j < renderer.bookData.text.wordGroups.size() && !matched; j++) {
                                    String[] parts = ((String) renderer.bookData.text.wordGroups.get(j)).split(",");
                                    if (sprite.word.equals(parts[0])) {
                                        // parseInt needs the occurrence field to be a plain
                                        // integer.
                                        int wanted = Integer.parseInt(parts[1]);
                                        int count = 0;
                                        for (int k = 0; k < renderer.sequenceIndices.size(); k++) {
                                            int elementIndex = (Integer) renderer.sequenceIndices.get(k);
                                            // ++count runs only for matching words, so a group
                                            // entry applies only when the tapped word is its
                                            // wanted occurrence. k is then the tapped word's
                                            // position.
                                            if (((ZoomAnimation) renderer.sprites.get(elementIndex)).word.equals(parts[0]) && ++count == occurrence
                                                    && count == wanted) {
                                                // A matching group replaces the single word. The
                                                // sound takes the page prefix plus parts[2], and
                                                // positions k + from through k + to (inclusive) zoom
                                                // together. For example, "the,2,the_dog,0,1" on the
                                                // second "the" at position 3 zooms positions 3 and
                                                // 4.
                                                zoomPositions.clear();
                                                // The page prefix is the selected sub-book's entry
                                                // in soundPrefixes.
                                                String prefix = (String) ReaderState.soundPrefixes.get(ReaderState.selectedIndex);
                                                soundName = prefix + "word_" + parts[2].toLowerCase();
                                                int from = 0;
                                                int to = 0;
                                                // A range needs both numbers, because parts[4]
                                                // throws when the fifth field is absent. A negative
                                                // from reaches back to earlier words, and the whole
                                                // range must stay inside sequenceIndices.
                                                if (parts.length > 3) {
                                                    from = Integer.parseInt(parts[3]);
                                                    to = Integer.parseInt(parts[4]);
                                                }

                                                // The range is inclusive. With from and to both left
                                                // at 0 it zooms only position k.
                                                for (; from < to + 1; from++) {
                                                    zoomPositions.add(k + from);
                                                }

                                                matched = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                playWord:
                                {
                                    // The first of the three names that has a sound is played;
                                    // its duration gates the zoom. When none of them has one, the
                                    // zoom and the redraw are both skipped, but the tap is still
                                    // consumed.
                                    if (SoundManager.playSound(soundName, ReaderState.wordVolume) == 0.0F) {
                                        // substring(5) drops the first five characters of
                                        // soundName, which are "word_" for an unprefixed name, and
                                        // the underscores are removed. So "word_ice_cream" is
                                        // tried again as the prefix plus "word_icecream". The last
                                        // try adds the prefix to toSoundKey of the raw lowercased
                                        // word.
                                        String compact = soundName.substring(5).replaceAll("_", "");
                                        String prefix = (String) ReaderState.soundPrefixes.get(ReaderState.selectedIndex);
                                        if (SoundManager.playSound(prefix + "word_" + compact, ReaderState.wordVolume) == 0.0F && SoundManager.playSound(((String) ReaderState.soundPrefixes.get(ReaderState.selectedIndex))
                                                .concat("word_").concat(PageRenderer.toSoundKey(sprite.word.toLowerCase())), ReaderState.wordVolume) == 0.0F) {
                                            break playWord;
                                        }
                                    }

                                    // Each word gets its own Timer, and so its own thread, running
                                    // a ZoomOutTask every 30 ms from now. All tasks share the
                                    // renderer's timeOffset, and activeCount rises to match the
                                    // cap checked above.
                                    int started = 0;
                                    for (int j = 0; j < zoomPositions.size(); j++) {
                                        ZoomAnimation target = (ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get((Integer) zoomPositions.get(j)));
                                        target.zoomOutTimer = new Timer();
                                        target.zoomOutTask = new ZoomOutTask(target);
                                        target.zoomOutTask.frameDelta = 30L;
                                        target.zoomOutTask.target = target;
                                        target.zoomOutTask.phaseIndex = 0;
                                        target.zoomOutTask.timeOffset = renderer.timeOffset;
                                        target.isZooming = true;
                                        target.activeCount++;
                                        target.zoomOutTimer.schedule(target.zoomOutTask, 0L, target.zoomOutTask.frameDelta);
                                        // anchor is cleared here; the group block below sets it
                                        // only when every position started.
                                        target.anchor = null;
                                        started++;
                                    }

                                    // Words of one group zoom around their common centre
                                    if (started > 1 && started == zoomPositions.size()) {
                                        RectF groupBounds = new RectF();
                                        // Left and top start at the screen size and right and
                                        // bottom at 0, so the first rect sets all four edges. This
                                        // assumes the rects lie on screen.
                                        groupBounds.left = BookPager.screenWidth;
                                        groupBounds.top = BookPager.screenHeight;
                                        PointF center = new PointF();
                                        for (int j = 0; j < zoomPositions.size(); j++) {
                                            ZoomAnimation target = (ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get((Integer) zoomPositions.get(j)));
                                            if (target.rect.top < groupBounds.top) {
                                                groupBounds.top = target.rect.top;
                                            }

                                            if (target.rect.bottom > groupBounds.bottom) {
                                                groupBounds.bottom = target.rect.bottom;
                                            }

                                            if (target.rect.left < groupBounds.left) {
                                                groupBounds.left = target.rect.left;
                                            }

                                            if (target.rect.right > groupBounds.right) {
                                                groupBounds.right = target.rect.right;
                                            }

                                            // The centre is recomputed after each word; the value
                                            // left after the last word is the centre of the union.
                                            center.x = (groupBounds.right + groupBounds.left) / 2.0F;
                                            center.y = (groupBounds.top + groupBounds.bottom) / 2.0F;
                                        }

                                        for (int j = 0; j < zoomPositions.size(); j++) {
                                            ZoomAnimation target = (ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get((Integer) zoomPositions.get(j)));
                                            // Each word gets its own copy of the centre.
                                            target.anchor = new PointF();
                                            target.anchor.x = center.x;
                                            target.anchor.y = center.y;
                                        }
                                    }

                                    // dirty flags the renderer, and invalidate schedules the frame
                                    // that shows the zoom.
                                    renderer.dirty = true;
                                    invalidate();
                                }
                            }
                        }

                        // The first word tap starts the word hint's fade-out, resetting its clocks
                        // so the linger time counts from this tap.
                        if (wordHintImage != null && !wordHintDone && !ReaderState.wordHintShown) {
                            wordHintDone = true;
                            fadeElapsed = 0.0f;
                            wordHintElapsed = 0.0f;
                        }

                        return true;
                    }
                }
            }
        }

        // Anything that was not a word tap re-enables input.
        inputEnabled = true;
        // In the read area outside autoplay, a tap toggles narration. toggleBusy and
        // bookState.busy drop taps that arrive mid-toggle, and those taps are still consumed.
        if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY && bookState.clipRegion.contains((int) tapX, (int) tapY)) {
            // Outside bookmark mode, a tap in the read area toggles narration.
            if (!ReaderState.wordTaps) {
                if (!toggleBusy && !bookState.busy) {
                    toggleBusy = true;
                    // isClipping is cleared whether narration starts or stops.
                    isClipping = false;
                    if (isReading) {
                        isReading = false;
                        bookState.stopPlayback();
                        toggleBusy = false;
                        return true;
                    }

                    // isReading is not set here; onDraw assigns it from drawPage's result every
                    // frame.
                    bookState.startPlayback();
                    lastDrawTime = lastUpdate = System.currentTimeMillis();
                    invalidate();
                    toggleBusy = false;
                    return true;
                }

                // A tap during a toggle is consumed without effect.
                return true;
            }

            // In bookmark mode, a tap in the read area stops narration only when the press was
            // shorter than turnDuration. By this point touchDownTime holds the press length.
            if (isReading && touchDownTime < ReaderState.turnDuration) {
                isReading = false;
                bookState.stopPlayback();
                toggleBusy = false;
            }

            return true;
        }

        // false lets the caller go on to its other tap handling.
        return false;
    }

    /**
     * Loads the page image in one of three ways: fullscreen at 1:1, normal at the largest pane
     * zoom, or paused at the loader's default. Each way retries with a name built from
     * imagePattern and the page index under images/. That name is lowercased, with spaces and
     * hyphens turned into underscores and everything outside a-z, 0-9, '.' and '_' removed.
     * Returns whether a bitmap was loaded.
     */
    private boolean loadPageBitmap(PageInfo info) {
        // Reset first. Fullscreen and paused loads keep 1, and the normal path replaces it.
        bitmapScale = 1.0F;
        if (ReaderState.isFullscreen) {
            pageBitmap = bitmapLoader.loadWithOptions(getContext(), info.pageName, true, true);
            if (pageBitmap == null) {
                // Only this branch writes the fallback name back into info.pageName.
                info.pageName = "images/"
                        .concat(String.format(ReaderState.imagePattern, info.index).toLowerCase().replaceAll("[- ]", "_")
                        .replaceAll("[^a-z0-9._]", ""));
                pageBitmap = bitmapLoader.loadWithOptions(getContext(), info.pageName, true, true);
            }

            // A fullscreen page is drawn at 1:1, so all four scale factors are 1.
            pageScale.x = 1.0F;
            pageScale.y = 1.0F;
            loaderScaleX = 1.0F;
            loaderScaleY = 1.0F;
        } else if (!ReaderState.isPaused) {
            // Load the image at the largest zoom any pane of this page reaches
            bitmapScale = 0.0F;
            // bitmapScale becomes the largest start or end scale of any pane. Panes zooming to
            // 1.0, 1.5 and 2.0 load at 2.0, so the bitmap stays sharp at the closest zoom.
            for (int i = 0; i < currentPage.pageInfo.panes.size(); i++) {
                // Only the x components of the start and end scales decide the load scale.
                Quad bounds = ((BookPage) currentPage.pageInfo.panes.get(i)).camera;
                if (bounds.bottomRight.x > bitmapScale) {
                    bitmapScale = bounds.bottomRight.x;
                }

                if (bounds.bottomLeft.x > bitmapScale) {
                    bitmapScale = bounds.bottomLeft.x;
                }
            }

            // The loader reports its own scale factors, kept for mapping outline regions.
            pageBitmap = bitmapLoader.loadScaled(getContext(), info.pageName, bitmapScale);
            loaderScaleX = bitmapLoader.scaleX;
            loaderScaleY = bitmapLoader.scaleY;
            if (pageBitmap == null) {
                // The fallback name: a pattern such as "Page %d.PNG" with index 3 gives
                // images/page_3.png.
                String name = String.format(ReaderState.imagePattern, info.index).toLowerCase().replaceAll("[- ]", "_")
                        .replaceAll("[^a-z0-9._]", "");
                pageBitmap = bitmapLoader.loadScaled(getContext(), "images/".concat(name), bitmapScale);
                if (pageBitmap == null) {
                    // Last resort: the original name at scale 1.
                    bitmapScale = 1.0F;
                    pageBitmap = bitmapLoader.loadScaled(getContext(), info.pageName, bitmapScale);
                }
            }

            // pageScale maps bitmap pixels to page units: pageWidth 1024 over a 2048 px wide load
            // gives 0.5.
            pageScale.x = (float) pageWidth / bitmapLoader.width;
            pageScale.y = (float) pageHeight / bitmapLoader.height;
        } else {
            // Paused loads use the loader's default size, and pageScale still maps the loaded
            // width onto pageWidth.
            pageBitmap = bitmapLoader.loadBitmap(getContext(), info.pageName);
            loaderScaleX = bitmapLoader.scaleX;
            loaderScaleY = bitmapLoader.scaleY;
            if (pageBitmap == null) {
                String name = String.format(ReaderState.imagePattern, info.index).toLowerCase().replaceAll("[- ]", "_")
                        .replaceAll("[^a-z0-9._]", "");
                pageBitmap = bitmapLoader.loadBitmap(getContext(), "images/".concat(name));
            }

            pageScale.x = (float) pageWidth / bitmapLoader.width;
            pageScale.y = (float) pageHeight / bitmapLoader.height;
        }

        return pageBitmap != null;
    }

    /** Alpha that steps through the element's alpha list, holding a random time between steps. */
    private static int cyclicAlpha(PaneOverlay element, long delta) {
        // alphaSteps needs at least one entry, since get(0) throws on an empty list. With exactly
        // one entry, from and to are equal and alpha stays constant.
        int size = element.alphaSteps.size();
        // After the last fade, stepIndex can equal size; it wraps to 0 here on the next call.
        if (element.stepIndex == size) {
            element.stepIndex = 0;
        }

        // nextIndex wraps to 0 at the end, so steps 0.2, 0.8 and 0.5 fade from 0.2 to 0.8, from
        // 0.8 to 0.5, then from 0.5 back to 0.2.
        int next = element.stepIndex + 1;
        int nextIndex = next == size ? 0 : next;
        int current = element.stepIndex;
        float from = (Float) element.alphaSteps.get(current);
        float to = (Float) element.alphaSteps.get(nextIndex);
        float progress;
        // While holding, progress is 0, so alpha stays at the current step's value.
        if (element.holding) {
            progress = 0.0F;
        } else {
            // stepTime and each step's duration are both in seconds: 0.5 s into a 2 s fade gives
            // 0.25.
            progress = element.stepTime / (Float) element.stepDurations.get(current);
        }

        if (progress < 0.0F) {
            progress = 0.0F;
        }

        Random random = new Random();
        float holdMin = (Float) element.holdMin.get(current);
        float nextFloat = random.nextFloat();
        // The hold length is redrawn between holdMin and holdMax on every call. A hold therefore
        // ends on the first frame where stepTime exceeds that frame's random value.
        float holdTime = ((Float) element.holdMax.get(current) - (Float) element.holdMin.get(current))
                * nextFloat + holdMin;
        // A fade ends once progress passes 1 and advances stepIndex; a hold ends without advancing
        // it. Either way the phase flips and stepTime restarts from 0.
        if (element.holding && element.stepTime > holdTime || !element.holding && progress > 1.0F) {
            if (!element.holding) {
                element.stepIndex++;
            }

            element.holding = !element.holding;
            element.stepTime = 0.0F;
        } else {
            // delta arrives in milliseconds.
            element.stepTime += delta / 1000.0F;
        }

        // Step values are fractions of full opacity. Halfway from 0.2 to 0.8 gives 255 * 0.5 =
        // 127.
        return (int) (255.0F * ((progress > 1.0F ? 1.0F : progress) * (to - from) + from));
    }

    @Override
    final void setupPages() {
        // cancel also runs the dialog's cancel listener before the dialog goes away.
        if (mainMenuDialog != null) {
            mainMenuDialog.cancel();
            mainMenuDialog.dismiss();
            // The reference is dropped, so a later call does nothing.
            mainMenuDialog = null;
        }
    }

    final void swipePage(int x) {
        // Ignored while a swipe is in progress. An accepted swipe sets dragging and marks tile
        // sounds as played; a rejected or locked one clears dragging.
        if (!dragging) {
            if (!locked) {
                // dx is measured from the press point stored by setTouchStart or ACTION_DOWN; a
                // positive dx is a move to the right.
                float dx = x - touchOffset.x;
                if (handleSwipe(dx)) {
                    dragging = true;
                    for (int i = 0; i < activeTiles.size(); i++) {
                        ((AnimatedText) activeTiles.get(i)).soundPlayed = true;
                    }

                    invalidate();
                    return;
                }
            }

            // A refused or locked swipe leaves dragging false, so the next swipe can be tried.
            dragging = false;
        }
    }

    /**
     * Records the press point as the swipe origin and arms the release path.
     */
    final void setTouchStart(int x, int y) {
        touchOffset.x = x;
        touchOffset.y = y;
        touchStartX = touchOffset.x;
        isTouchDown = true;
    }

    /**
     * Prepares a pane: loads its bitmap, sets up the camera transition, maps tap regions and hints
     * into this pane's screen space, and starts its sounds. When the load fails it only shows the
     * out-of-memory dialog and leaves pageReady false.
     */
    final void startPage(PageInfo info, PagePosition position, TransitionSource source) {
        // The pager keeps changing its own PagePosition on later moves, so the indexes are copied.
        currentPosition.pageIndex = position.pageIndex;
        currentPosition.paneIndex = position.paneIndex;
        // currentPage is the pane being shown, while info is the whole page.
        this.currentPage = (BookPage) info.panes.get(position.paneIndex);
        pageCenterX = (this.currentPage.camera.bottomLeft.x + this.currentPage.camera.bottomRight.x) / 2.0F;
        // Each pane gets a fresh loader. The hint placement below reads its width and height after
        // loading the hint images.
        bitmapLoader = new BitmapLoader();
        // If both names fail, the extension is swapped once between .jpg and .png and the load
        // retried. The new name stays in info.pageName.
        if (!loadPageBitmap(info)) {
            if (info.pageName.contains(".jpg")) {
                info.pageName = info.pageName.replace(".jpg", ".png");
            } else if (info.pageName.contains(".png")) {
                info.pageName = info.pageName.replace(".png", ".jpg");
            }

            loadPageBitmap(info);
        }

        // After the extension swap the bitmap may still be null.
        if (pageBitmap == null) {
            // The rest of the setup is skipped, so pageReady stays false, and onDraw, which needs
            // pageBitmap, draws nothing.
            AlertDialog dialog = new AlertDialog.Builder(ReaderState.appContext).create();
            dialog.setTitle("Out of Memory");
            dialog.setMessage("The application is running low on memory.\nTry restarting your device.");
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new KillProcessListener(this));
            dialog.show();
        } else {
            // The camera eases in and out.
            pageInterpolator = new AccelerateDecelerateInterpolator();
            Matrix matrix = new Matrix();
            // The end pose: bottomRight holds the end scale and topRight the end offset.
            float endScaleX = currentPage.camera.bottomRight.x;
            float endScaleY = currentPage.camera.bottomRight.y;
            float endX = currentPage.camera.topRight.x;
            float endY = currentPage.camera.topRight.y;
            float width = BookPager.screenWidth;
            float height = BookPager.screenHeight;
            // Scaling about the screen centre and then shifting by (s - 1) * w / 2 cancels the
            // centre pivot, so the net mapping is x' = s * x + tx and y' = s * y + ty. With s = 2,
            // w = 1000 and tx = -300, x = 100 goes to 2 * (100 - 500) + 500 = -300 after the
            // scale, and to -300 + 500 - 300 = -100 after the shift, the same as 2 * 100 - 300.
            // Every pose matrix below and in onDraw is built this way.
            matrix.preScale(endScaleX, endScaleY, width / 2.0F, height / 2.0F);
            matrix.postTranslate((endScaleX - 1.0F) * width / 2.0F + endX, (endScaleY - 1.0F) * height / 2.0F + endY);
            // The same matrix serves as both base matrices until onDraw passes the live camera and
            // draw matrices on each frame.
            bookState.setBaseMatrices(matrix, matrix);
            bookState.initPage(this, this.currentPage);
            // Fixed overlay bitmaps go first into hotspotBitmaps, in hotspot order; onDraw reads
            // them back by hotspot index. Each gets an unused matrix, so that hotspotMatrices keeps
            // the indices of hotspotBitmaps.
            for (int i = 0; i < currentPage.hotspots.size(); i++) {
                if (((PaneOverlay) currentPage.hotspots.get(i)).fixed) {
                    // Fixed overlays load at their own size.
                    Bitmap bitmap = bitmapLoader.loadWithOptions(ReaderState.appContext, ((PaneOverlay) currentPage.hotspots.get(i)).image, false, false);
                    hotspotBitmaps.add(bitmap);
                    hotspotMatrices.add(new Matrix());
                }
            }

            // hotspotPage ends up as the last pane of this page that has hotspots.
            for (int i = 0; i < currentPage.pageInfo.panes.size(); i++) {
                if (((BookPage) currentPage.pageInfo.panes.get(i)).hotspots.size() > 0) {
                    hotspotPage = (BookPage) currentPage.pageInfo.panes.get(i);
                }
            }

            if (hotspotPage != null) {
                for (int i = 0; i < hotspotPage.hotspots.size(); i++) {
                    if (!((PaneOverlay) hotspotPage.hotspots.get(i)).fixed) {
                        bitmapScale = bitmapLoader.scale;
                        bitmapScale *= (float) BookPager.screenWidth / pageBitmap.getWidth();
                        // Moving hotspot images load at their stored size.
                        Bitmap bitmap = bitmapLoader.loadResized(getContext(), ((PaneOverlay) hotspotPage.hotspots.get(i)).image, 1.0F, 1.0F);
                        // A missing image has its "Image File Not Found" dialog ready; an empty
                        // stand-in keeps the lists aligned and the page drawing after its OK.
                        hotspotBitmaps.add(bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                        // layer holds no pose yet; onDraw overwrites it on every frame.
                        Matrix layer = new Matrix();
                        Matrix inverse = new Matrix();
                        hotspotMatrices.add(layer);
                        Matrix forward = new Matrix();
                        Quad bounds = hotspotPage.camera;
                        // useStartScale anchors the hotspot to the pane's start pose instead of
                        // its end pose. Both poses are multiplied by pageScale because hotspot
                        // positions are taken against the bitmap.
                        if (((PaneOverlay) hotspotPage.hotspots.get(i)).useStartScale) {
                            forward.postScale(bounds.bottomLeft.x * pageScale.x, bounds.bottomLeft.y * pageScale.y, width / 2.0F, height / 2.0F);
                            float translateX = (bounds.bottomLeft.x * pageScale.x - 1.0F) * width / 2.0F + bounds.topLeft.x;
                            float translateY = (bounds.bottomLeft.y * pageScale.y - 1.0F) * height / 2.0F;
                            forward.postTranslate(translateX, bounds.topLeft.y + translateY);
                        } else {
                            forward.postScale(bounds.bottomRight.x * pageScale.x, bounds.bottomRight.y * pageScale.y, width / 2.0F, height / 2.0F);
                            float translateX = (bounds.bottomRight.x * pageScale.x - 1.0F) * width / 2.0F + bounds.topRight.x;
                            float translateY = (bounds.bottomRight.y * pageScale.y - 1.0F) * height / 2.0F;
                            forward.postTranslate(translateX, bounds.topRight.y + translateY);
                        }

                        // The inverse is stored so that each frame onDraw can undo the authoring
                        // pose and apply the live one.
                        forward.invert(inverse);
                        ((PaneOverlay) hotspotPage.hotspots.get(i)).transform.set(inverse);
                        if (((PaneOverlay) hotspotPage.hotspots.get(i)).hitRect != null) {
                            // A moving hotspot with a hitRect makes hotspotPage the link page that
                            // releases are tested against.
                            linkPage = hotspotPage;
                        }

                        PaneOverlay element = (PaneOverlay) hotspotPage.hotspots.get(i);
                        // An alpha cycle restarts in its first hold only when arriving from
                        // another page; sub-pane moves and resumes keep its state.
                        if (element.effect == EffectType.EFFECT_ALPHACYCLE
                                && (source == TransitionSource.TRANSITION_FROMPREVIOUSPAGE || source == TransitionSource.TRANSITION_FROMNEXTPAGE)) {
                            element.holding = true;
                            element.stepIndex = 0;
                            element.stepTime = 0.0F;
                        }
                    }
                }
            }

            currentTransform = new Quad();
            // From here on startPage works on currentTransform, and the switch adjusts it for the
            // arrival direction.
            currentTransform.copyFrom(this.currentPage.camera);
            // Default text delay: narration length in ms plus longPressDelay.
            transitionLength = (long) (currentPage.duration * 1000.0F) + ReaderState.longPressDelay;
            // The switch reads the view's transitionSource, not the source argument.
            switch (transitionSource) {
                case TRANSITION_FROMNEXTPAGE:
                    // Arriving from the next page, the camera starts at the end pose with no delay
                    // or duration. The text waits fadeDuration plus longPressDelay.
                    transitionLength = ReaderState.fadeDuration + ReaderState.longPressDelay;
                    // The start pose is collapsed onto the end pose with zero delay and duration,
                    // so the camera does not move.
                    currentTransform.topLeft.x = currentTransform.topRight.x;
                    currentTransform.topLeft.y = currentTransform.topRight.y;
                    currentTransform.bottomLeft.x = currentTransform.bottomRight.x;
                    currentTransform.bottomLeft.y = currentTransform.bottomRight.y;
                    currentTransform.weightY = 0.0F;
                    currentTransform.weightX = 0.0F;
                    break;
                case TRANSITION_FROMNEXTSUBPAGE: {
                    // Coming back from the next pane: play its movement in reverse
                    BookPage nextPane = (BookPage) info.panes.get(position.paneIndex + 1);
                    Quad nextBounds = nextPane.camera;
                    // Start and end are swapped from the next pane's camera, so this pane's camera
                    // runs back along the next pane's path.
                    currentTransform.topLeft.x = nextBounds.topRight.x;
                    currentTransform.topLeft.y = nextBounds.topRight.y;
                    currentTransform.topRight.x = nextBounds.topLeft.x;
                    currentTransform.topRight.y = nextBounds.topLeft.y;
                    currentTransform.bottomLeft.x = nextBounds.bottomRight.x;
                    currentTransform.bottomLeft.y = nextBounds.bottomRight.y;
                    currentTransform.bottomRight.x = nextBounds.bottomLeft.x;
                    currentTransform.bottomRight.y = nextBounds.bottomLeft.y;
                    currentTransform.rotation = nextBounds.scale;
                    currentTransform.scale = nextBounds.rotation;
                    currentTransform.weightX = nextBounds.weightX;
                    currentTransform.weightY = nextBounds.weightY;
                    // The wait covers the reversed move and the next pane's narration. Narration
                    // of 3.2 s, a 0.5 s delay and a 1.0 s duration give 3200 + 500 + 1000 = 4700
                    // ms.
                    transitionLength = (long) (nextBounds.weightY * 1000.0F) + (long) (nextPane.duration * 1000.0F) + (long) (nextBounds.weightX * 1000.0F);
                    break;
                }
                case TRANSITION_FROMRESUME:
                    currentTransform.topLeft.x = currentTransform.topRight.x;
                    currentTransform.topLeft.y = currentTransform.topRight.y;
                    currentTransform.bottomLeft.x = currentTransform.bottomRight.x;
                    currentTransform.bottomLeft.y = currentTransform.bottomRight.y;
                    currentTransform.weightY = 0.0F;
                    currentTransform.weightX = 0.0F;
                    // On resume the camera sits at the end pose, the text shows at once and
                    // animFadingIn is cleared.
                    transitionLength = 0L;
                    bookState.animFadingIn = false;
                    break;
                default:
                    break;
            }

            // A page without narration shows its text at once, overriding whatever the cases above
            // set.
            if (currentPage.duration == 0.0F) {
                transitionLength = 0L;
            }

            // The camera starts at the start pose's offset and scale.
            currentOffset.set(currentTransform.topLeft);
            currentScale.set(currentTransform.bottomLeft);
            // The Quad fields work as follows here. bottomLeft and bottomRight are the start and
            // end scales, and topLeft and topRight the start and end offsets. weightX is the delay
            // and weightY the duration, both in seconds, so 0.5 becomes 500 ms.
            transitionDelay = (long) (currentTransform.weightX * 1000.0F);
            transitionDuration = (long) (currentTransform.weightY * 1000.0F);
            // -1 tells onDraw the transition has not started yet.
            animationTime = -1L;
            transitionDone = false;
            // Tap regions and tiles start empty for every pane.
            hitRegions = new ArrayList<>();
            activeTiles = new ArrayList<>();

            // Map every tappable region from its own pane into this pane's screen space
            for (int i = 0; i < info.regions.size(); i++) {
                PageElement region = (PageElement) info.regions.get(i);
                // Each region's hasHitArea is cleared, and the group pointer groupCurrent is reset
                // to the group's first member, groupFirst.
                region.hasHitArea = false;
                region.width = -1;
                region.groupCurrent = region.groupFirst;
                // A first panes entry of -1 puts the region on every pane; otherwise it appears only on
                // panes whose index is listed. region.ownerPane is the pane the region was authored
                // on.
                if ((Integer) region.panes.get(0) == -1) {
                    Matrix forward = new Matrix();
                    // bounds is the camera of the pane the region was authored on.
                    Quad bounds = ((BookPage) info.panes.get(region.ownerPane)).camera;
                    // Rect regions are authored in their own pane's screen space. The inverse
                    // undoes that pane's end pose and the forward matrix applies this pane's end
                    // pose. Outline regions skip the authoring pose and take only this pane's end
                    // pose, with its scale multiplied by loaderScaleX and loaderScaleY.
                    if (region.outline == null) {
                        forward.postScale(bounds.bottomRight.x, bounds.bottomRight.y, width / 2.0F, height / 2.0F);
                        float translateX = (bounds.bottomRight.x - 1.0F) * width / 2.0F + bounds.topRight.x;
                        float translateY = (bounds.bottomRight.y - 1.0F) * height / 2.0F;
                        forward.postTranslate(translateX, bounds.topRight.y + translateY);
                    } else {
                        forward.reset();
                    }

                    Matrix inverse = new Matrix();
                    // For outline regions forward was reset, so the inverse is the identity and
                    // combined is this pane's pose alone.
                    forward.invert(inverse);
                    if (region.outline == null) {
                        forward.reset();
                        forward.preScale(currentTransform.bottomRight.x, currentTransform.bottomRight.y, width / 2.0F, height / 2.0F);
                        forward.postTranslate((currentTransform.bottomRight.x - 1.0F) * width / 2.0F + currentTransform.topRight.x,
                                (currentTransform.bottomRight.y - 1.0F) * height / 2.0F + currentTransform.topRight.y);
                    } else {
                        float targetScaleX = currentTransform.bottomRight.x * loaderScaleX;
                        float targetScaleY = currentTransform.bottomRight.y * loaderScaleY;
                        forward.preScale(targetScaleX, targetScaleY, width / 2.0F, height / 2.0F);
                        forward.postTranslate((targetScaleX - 1.0F) * width / 2.0F + currentTransform.topRight.x,
                                (targetScaleY - 1.0F) * height / 2.0F + currentTransform.topRight.y);
                    }

                    Matrix combined = new Matrix();
                    combined.set(inverse);
                    // combined applies the inverse first, then this pane's pose. A rect authored
                    // on a pane scaled 2 with no offset, shown on a pane scaled 1, has every
                    // coordinate halved, so bounds from 100 to 300 become 50 to 150.
                    combined.postConcat(forward);
                    ClipInfo clip = new ClipInfo(this);
                    clip.regionIndex = i;
                    Rect clipBounds = clip.bounds;
                    // The mapped bounds are truncated to whole pixels.
                    clipBounds.set(((PageElement) currentPage.pageInfo.regions.get(i)).bounds);
                    RectF mapped = new RectF();
                    mapped.set(clipBounds);
                    // mapRect yields the axis-aligned box of the mapped rect.
                    combined.mapRect(mapped);
                    clipBounds.left = (int) mapped.left;
                    clipBounds.right = (int) mapped.right;
                    clipBounds.top = (int) mapped.top;
                    clipBounds.bottom = (int) mapped.bottom;
                    if (region.outline != null) {
                        // The outline path is mapped the same way and clipped to the display
                        // rectangle to form the hit region.
                        clip.clipRegion = new Region();
                        Rect screen = new Rect();
                        screen.left = 0;
                        // The screen clip uses the display size from ReaderState, not the pager's
                        // page size.
                        screen.right = ReaderState.displayWidth;
                        screen.top = 0;
                        screen.bottom = ReaderState.displayHeight;
                        Region screenRegion = new Region();
                        screenRegion.set(screen);
                        clip.clipPath = new Path();
                        clip.clipPath.set(region.outline);
                        clip.clipPath.transform(combined);
                        // setPath fills clipRegion with the path's area clipped to the display.
                        clip.clipRegion.setPath(clip.clipPath, screenRegion);
                    }

                    hitRegions.add(clip);
                    region.hasHitArea = true;
                } else {
                    for (int j = 0; j < region.panes.size(); j++) {
                        // currentPage.index is this pane's index within its page.
                        if ((Integer) region.panes.get(j) == currentPage.index) {
                            Matrix forward = new Matrix();
                            Quad bounds = ((BookPage) info.panes.get(region.ownerPane)).camera;
                            if (region.outline == null) {
                                forward.postScale(bounds.bottomRight.x, bounds.bottomRight.y, width / 2.0F, height / 2.0F);
                                float translateX = (bounds.bottomRight.x - 1.0F) * width / 2.0F + bounds.topRight.x;
                                float translateY = (bounds.bottomRight.y - 1.0F) * height / 2.0F;
                                forward.postTranslate(translateX, bounds.topRight.y + translateY);
                            } else {
                                forward.reset();
                            }

                            Matrix inverse = new Matrix();
                            forward.invert(inverse);
                            if (region.outline == null) {
                                forward.reset();
                                forward.preScale(currentTransform.bottomRight.x, currentTransform.bottomRight.y, width / 2.0F, height / 2.0F);
                                forward.postTranslate((currentTransform.bottomRight.x - 1.0F) * width / 2.0F + currentTransform.topRight.x,
                                        (currentTransform.bottomRight.y - 1.0F) * height / 2.0F + currentTransform.topRight.y);
                            } else {
                                float targetScaleX = currentTransform.bottomRight.x * loaderScaleX;
                                float targetScaleY = currentTransform.bottomRight.y * loaderScaleY;
                                forward.preScale(targetScaleX, targetScaleY, width / 2.0F, height / 2.0F);
                                forward.postTranslate((targetScaleX - 1.0F) * width / 2.0F + currentTransform.topRight.x,
                                        (targetScaleY - 1.0F) * height / 2.0F + currentTransform.topRight.y);
                            }

                            Matrix combined = new Matrix();
                            combined.set(inverse);
                            combined.postConcat(forward);
                            ClipInfo clip = new ClipInfo(this);
                            clip.regionIndex = i;
                            Rect clipBounds = clip.bounds;
                            clipBounds.set(((PageElement) currentPage.pageInfo.regions.get(i)).bounds);
                            RectF mapped = new RectF();
                            mapped.set(clipBounds);
                            combined.mapRect(mapped);
                            clipBounds.left = (int) mapped.left;
                            clipBounds.right = (int) mapped.right;
                            clipBounds.top = (int) mapped.top;
                            clipBounds.bottom = (int) mapped.bottom;
                            if (region.outline != null) {
                                clip.clipRegion = new Region();
                                Rect screen = new Rect();
                                screen.left = 0;
                                screen.right = ReaderState.displayWidth;
                                screen.top = 0;
                                screen.bottom = ReaderState.displayHeight;
                                Region screenRegion = new Region();
                                screenRegion.set(screen);
                                clip.clipPath = new Path();
                                clip.clipPath.set(region.outline);
                                clip.clipPath.transform(combined);
                                clip.clipRegion.setPath(clip.clipPath, screenRegion);
                            }

                            hitRegions.add(clip);
                            region.hasHitArea = true;
                        }
                    }
                }

                // A region with no hit area on this pane still gets a ClipInfo, so hitRegions
                // stays index-aligned with the region list that onTouchEvent reads by index. A
                // panes list that names this pane twice would add two entries and break that
                // alignment.
                if (!region.hasHitArea) {
                    ClipInfo clip = new ClipInfo(this);
                    clip.regionIndex = i;
                    hitRegions.add(clip);
                }
            }

            if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY) {
                // The swipe hint appears only on its configured page and pane, and only until one
                // has been drawn.
                if (this.currentPage.pageInfo.index == this.currentPage.swipeHintPage && this.currentPage.index == this.currentPage.swipeHintPane && !ReaderState.hintDrawn) {
                    // Size of the fallback swipe image: the page scale times swipeHintScale.
                    float hintWidth = info.scale.x * this.currentPage.swipeHintScale;
                    float hintHeight = info.scale.y * this.currentPage.swipeHintScale;
                    // The hand image scales with view width against a 720 px reference, so a 1440
                    // px view gives 0.9.
                    float handScale = 0.45F * (ReaderState.viewWidth / 720.0F);
                    if (ReaderState.handHints) {
                        swipeHintImage = bitmapLoader.loadResized(getContext(), "images/hint_hand2x.png", handScale, handScale);
                    } else {
                        swipeHintImage = bitmapLoader.loadResized(getContext(), "images/swipe_hint.png", handScale, handScale);
                    }

                    if (swipeHintImage != null) {
                        swipeHintPosition = new PointF();
                        // hintPosition is created here as well, so the hand hints have a point to
                        // move.
                        hintPosition = new PointF();
                        if (ReaderState.handHints) {
                            // The hand starts 70% of the way across and 60% of the way down the
                            // view.
                            swipeHintPosition.x = 0.7F * ReaderState.viewWidth;
                            swipeHintPosition.y = 0.6F * ReaderState.viewHeight;
                            // The hand follows an accelerating curve, while the plain hint uses a
                            // one-cycle sine for its pulse.
                            hintInterpolator = new AccelerateInterpolator(1.0F);
                        } else {
                            swipeHintPosition.x = this.currentPage.swipeHintPoint.x * info.scale.x - (int) (bitmapLoader.width / 2.0F);
                            swipeHintPosition.y = this.currentPage.swipeHintPoint.y * info.scale.y - (int) (bitmapLoader.height / 2.0F);
                            hintInterpolator = new CycleInterpolator(1.0F);
                        }
                    } else {
                        // If the first image fails to load, a fallback sized by swipeHintScale
                        // times the page size is tried. The block below repeats the setup for
                        // whichever image loaded.
                        swipeHintImage = bitmapLoader.loadResized(getContext(), "images/swipeanywhere_ipad.png", hintWidth, hintHeight);
                    }

                    if (swipeHintImage != null) {
                        swipeHintPosition = new PointF();
                        if (ReaderState.handHints) {
                            swipeHintPosition.x = 0.7F * ReaderState.viewWidth;
                            swipeHintPosition.y = 0.6F * ReaderState.viewHeight;
                            hintInterpolator = new AccelerateInterpolator(1.0F);
                        } else {
                            swipeHintPosition.x = this.currentPage.swipeHintPoint.x * info.scale.x - (int) (bitmapLoader.width / 2.0F);
                            swipeHintPosition.y = this.currentPage.swipeHintPoint.y * info.scale.y - (int) (bitmapLoader.height / 2.0F);
                            hintInterpolator = new CycleInterpolator(1.0F);
                        }

                        // Read-myself mode waits for a configured delay, and the other modes wait
                        // for the narration plus 0.5 s.
                        if (BookPager.readMode == ReadMode.READMODE_READMYSELF) {
                            // -1 means no delay is set on the page. It is then filled from
                            // defaultSwipeHintDelay, or from narration length plus 0.5 s when that
                            // default is 0; 4000 ms of narration gives 4.5 s.
                            if (this.currentPage.swipeHintDelay == -1.0F) {
                                if (ReaderState.defaultSwipeHintDelay == 0.0F) {
                                    this.currentPage.swipeHintDelay = (bookState.getNarrationDuration() + 500.0F) / 1000.0F;
                                } else {
                                    this.currentPage.swipeHintDelay = ReaderState.defaultSwipeHintDelay;
                                }
                            }

                            swipeHintDelay = this.currentPage.swipeHintDelay;
                        } else {
                            // 3000 ms of narration gives a delay of 3.5 s.
                            swipeHintDelay = (bookState.getNarrationDuration() + 500.0F) / 1000.0F;
                        }
                    }
                }

                if (this.currentPage.pageInfo.index == this.currentPage.tapHintPage && this.currentPage.index == this.currentPage.tapHintPane && !ReaderState.tapHintShown) {
                    float hintWidth = info.scale.x * this.currentPage.tapHintScale;
                    float hintHeight = info.scale.y * this.currentPage.tapHintScale;
                    float handScale = 0.45F * (ReaderState.viewWidth / 720.0F);
                    if (ReaderState.handHints) {
                        tapHintImage = bitmapLoader.loadResized(getContext(), "images/hint_hand2x.png", handScale, handScale);
                        // The touch ring scales with screen width against 1024 px, so a 512 px
                        // screen gives 0.5.
                        float touchScale = BookPager.screenWidth / 1024.0F;
                        touchHintImage = bitmapLoader.loadResized(getContext(), "images/taphinttouchimage.png", touchScale, touchScale);
                    } else {
                        tapHintImage = bitmapLoader.loadResized(getContext(), "images/tap_hint.png", handScale, handScale);
                    }

                    if (tapHintImage != null) {
                        tapHintPosition = new PointF();
                        hintPosition = new PointF();
                        if (ReaderState.handHints) {
                            // The hand's point is the tap point at page scale, not offset by half
                            // the image as the plain hint is.
                            tapHintPosition.x = this.currentPage.tapHintPoint.x * info.scale.x;
                            tapHintPosition.y = this.currentPage.tapHintPoint.y * info.scale.y;
                        } else {
                            tapHintPosition.x = this.currentPage.tapHintPoint.x * info.scale.x - (int) (bitmapLoader.width / 2.0F);
                            tapHintPosition.y = this.currentPage.tapHintPoint.y * info.scale.y - (int) (bitmapLoader.height / 2.0F);
                        }

                        hintInterpolator = new CycleInterpolator(1.0F);
                        // tapHintRect is the hint image's box and serves as the pivot for the
                        // shrink-out in onDraw.
                        tapHintRect = new Rect();
                        tapHintRect.left = (int) tapHintPosition.x;
                        tapHintRect.top = (int) tapHintPosition.y;
                        tapHintRect.right = tapHintRect.left + tapHintImage.getWidth();
                        tapHintRect.bottom = tapHintRect.top + tapHintImage.getHeight();
                    } else {
                        // The fallback plain image is sized from the page scale times
                        // tapHintScale.
                        tapHintImage = bitmapLoader.loadResized(getContext(), "images/tap_ipad.png", hintWidth, hintHeight);
                    }

                    if (tapHintImage != null) {
                        tapHintPosition = new PointF();
                        if (ReaderState.handHints) {
                            tapHintPosition.x = this.currentPage.tapHintPoint.x * info.scale.x;
                            tapHintPosition.y = this.currentPage.tapHintPoint.y * info.scale.y;
                        } else {
                            tapHintPosition.x = this.currentPage.tapHintPoint.x * info.scale.x - (int) (bitmapLoader.width / 2.0F);
                            tapHintPosition.y = this.currentPage.tapHintPoint.y * info.scale.y - (int) (bitmapLoader.height / 2.0F);
                        }

                        hintInterpolator = new CycleInterpolator(1.0F);
                        tapHintRect = new Rect();
                        tapHintRect.left = (int) tapHintPosition.x;
                        tapHintRect.top = (int) tapHintPosition.y;
                        tapHintRect.right = tapHintRect.left + tapHintImage.getWidth();
                        tapHintRect.bottom = tapHintRect.top + tapHintImage.getHeight();
                        if (BookPager.readMode == ReadMode.READMODE_READMYSELF) {
                            if (this.currentPage.tapHintDelay == -1.0F) {
                                // In read-myself mode an unset tap hint delay defaults to 4 s;
                                // other modes wait for narration plus 0.5 s.
                                this.currentPage.tapHintDelay = 4.0F;
                            }

                            tapHintDelay = this.currentPage.tapHintDelay;
                        } else {
                            // Outside read-myself mode the tap hint waits for the narration plus
                            // 0.5 s.
                            tapHintDelay = (bookState.getNarrationDuration() + 500.0F) / 1000.0F;
                        }
                    }
                }

                // The word hint is prepared only until wordHintSeen is set, which the hand's
                // injected tap and startReading do.
                if (this.currentPage.pageInfo.index == this.currentPage.wordHintPage && this.currentPage.index == this.currentPage.wordHintPane && !ReaderState.wordHintSeen) {
                    float hintWidth = info.scale.x * this.currentPage.wordHintScale;
                    float hintHeight = info.scale.y * this.currentPage.wordHintScale;
                    float handScale = 0.45F * (ReaderState.viewWidth / 720.0F);
                    if (ReaderState.handHints) {
                        wordHintImage = bitmapLoader.loadResized(getContext(), "images/hint_hand2x.png", handScale, handScale);
                        float touchScale = BookPager.screenWidth / 1024.0F;
                        touchHintImage = bitmapLoader.loadResized(getContext(), "images/taphinttouchimage.png", touchScale, touchScale);
                    } else {
                        wordHintImage = bitmapLoader.loadResized(getContext(), "images/tap_hint.png", handScale, handScale);
                    }

                    if (wordHintImage != null) {
                        wordHintPosition = new PointF();
                        hintPosition = new PointF();
                        if (ReaderState.handHints) {
                            wordHintPosition.x = this.currentPage.wordHintPoint.x * info.scale.x;
                            wordHintPosition.y = this.currentPage.wordHintPoint.y * info.scale.y;
                        } else {
                            wordHintPosition.x = this.currentPage.wordHintPoint.x * info.scale.x - (int) (bitmapLoader.width / 2.0F);
                            wordHintPosition.y = this.currentPage.wordHintPoint.y * info.scale.y - (int) (bitmapLoader.height / 2.0F);
                        }

                        hintInterpolator = new CycleInterpolator(1.0F);
                        wordHintRect = new Rect();
                        wordHintRect.left = (int) wordHintPosition.x;
                        wordHintRect.top = (int) wordHintPosition.y;
                        wordHintRect.right = wordHintRect.left + wordHintImage.getWidth();
                        wordHintRect.bottom = wordHintRect.top + wordHintImage.getHeight();
                    } else {
                        // The fallback plain word image is sized from the page scale times
                        // wordHintScale.
                        wordHintImage = bitmapLoader.loadResized(getContext(), "images/tapwords_ipad.png", hintWidth, hintHeight);
                    }

                    if (wordHintImage != null) {
                        wordHintPosition = new PointF();
                        if (ReaderState.handHints) {
                            wordHintPosition.x = this.currentPage.wordHintPoint.x * info.scale.x;
                            wordHintPosition.y = this.currentPage.wordHintPoint.y * info.scale.y;
                        } else {
                            wordHintPosition.x = this.currentPage.wordHintPoint.x * info.scale.x - (int) (bitmapLoader.width / 2.0F);
                            wordHintPosition.y = this.currentPage.wordHintPoint.y * info.scale.y - (int) (bitmapLoader.height / 2.0F);
                        }

                        hintInterpolator = new CycleInterpolator(1.0F);
                        wordHintRect = new Rect();
                        wordHintRect.left = (int) wordHintPosition.x;
                        wordHintRect.top = (int) wordHintPosition.y;
                        wordHintRect.right = wordHintRect.left + wordHintImage.getWidth();
                        wordHintRect.bottom = wordHintRect.top + wordHintImage.getHeight();
                        if (BookPager.readMode == ReadMode.READMODE_READMYSELF) {
                            if (this.currentPage.wordHintDelay == -1.0F) {
                                // In read-myself mode an unset word hint delay defaults to 4 s.
                                this.currentPage.wordHintDelay = 4.0F;
                            }

                            wordHintDelay = this.currentPage.wordHintDelay;
                        } else {
                            wordHintDelay = (bookState.getNarrationDuration() + 500.0F) / 1000.0F;
                        }
                    }
                }
            }

            // The page snow is configured on page arrivals and on resume, not on sub-pane moves,
            // so flakes keep falling across panes.
            if (this.currentPage.pageInfo.hasSnow && this.currentPage.pageInfo.snow != null && (transitionSource == TransitionSource.TRANSITION_FROMPREVIOUSPAGE
                    || transitionSource == TransitionSource.TRANSITION_FROMNEXTPAGE || transitionSource == TransitionSource.TRANSITION_FROMRESUME)) {
                // Alternate flake bitmaps, when present, replace the snow field's own.
                if (this.currentPage.pageInfo.altSnowBitmaps != null) {
                    this.currentPage.pageInfo.snow.setupWithBitmaps(this.currentPage.pageInfo.snowConfig, this.currentPage.pageInfo.altSnowBitmaps);
                } else {
                    this.currentPage.pageInfo.snow.setup(this.currentPage.pageInfo.snowConfig);
                }
            }

            // Pane snow is set up on every startPage, sub-pane moves included.
            if (this.currentPage.snowEnabled && this.currentPage.snowField != null) {
                this.currentPage.snowField.setupWithBitmaps(this.currentPage.snowConfig, this.currentPage.snowBitmaps);
            }

            // The pane's sound script starts once the pane is set up.
            SoundManager.playScript(this.currentPage.script);
            if (BookPager.tally != null) {
                PageRenderer renderer = bookState;
                // The reward sound plays from its start only when a tally exists and the renderer
                // has named one.
                if (renderer.rewardSoundName.length() > 0) {
                    SoundManager.playFromStart(renderer.rewardSoundName, renderer.rewardSoundVolume);
                }
            }

            // The timing baseline is reset last, after all loading, and pageReady marks the pane
            // as usable.
            lastDrawTime = lastUpdate = System.currentTimeMillis();
            pageReady = true;
        }
    }

    public final void startPageTimer(boolean autoPlay) {
        // Each call puts a new Timer in the field. onDraw and onTurnDone detach pageTurnTask and
        // cancel pageTimer to stop it.
        pageTimer = new Timer();
        pageTurnTask = new FlagClearTask(this);
        pageTurnTask.target = this;
        // Precedence is: autoplay with a next page and nextPageAutoDelay above -1; then autoDelay
        // in autoplay; then lastSubpageDelay on the last pane; otherwise subpageDelay. The (long)
        // cast drops any fraction before multiplying, so a 2.5 s setting gives 2000 ms.
        long delay = autoPlay && ((BookPager) getParent()).hasNextPage() && ReaderState.nextPageAutoDelay > -1.0F
                ? 1000L * (long) ReaderState.nextPageAutoDelay
                : autoPlay ? 1000L * (long) ReaderState.autoDelay
                : currentPosition.paneIndex == currentPage.pageInfo.panes.size() - 1 ? 1000L * (long) ReaderState.lastSubpageDelay
                : 1000L * (long) ReaderState.subpageDelay;
        // The task repeats only every 1,000,000 ms, about 16.7 minutes. Cancelling pageTimer is
        // what stops it.
        pageTimer.schedule(pageTurnTask, delay, 1000000L);
    }

    @Override
    public final void resetState() {
        // Refreshes the zoom state and plays the pane's sound script again; startPage also played
        // it.
        updateZoomState();
        SoundManager.playScript(currentPage.script);
    }

    public final void clearActiveTiles() {
        // Each tile's flags are cleared and its bitmap recycled before it leaves the list, and the
        // list always ends empty.
        while (activeTiles.size() > 0) {
            AnimatedText tile = (AnimatedText) activeTiles.get(0);
            tile.pending = false;
            tile.holding = false;
            tile.fading = false;
            ((AnimatedText) activeTiles.get(0)).recycle();
            // The slot is set to null before it is removed, so the list never holds a recycled
            // tile.
            activeTiles.set(0, null);
            activeTiles.remove(0);
        }

        activeTiles.clear();
    }

    /**
     * Flips as though the finger had moved one unit past swipeThreshold; leftward uses the
     * negative distance.
     */
    public final void flipPage(boolean leftward) {
        // Ignored while the view is idle, sliding, linked or already dragging.
        if (!isIdle && !isSliding && !isLinked && !dragging) {
            touchReleased = true;
            // touchDownTime becomes the press length here, as it does on a real release.
            touchDownTime = System.currentTimeMillis() - touchDownTime;
            // Outside autoplay a locked view refuses the flip; autoplay skips the lock check.
            if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY) {
                if (locked) {
                    return;
                }

                // With swipeThreshold 40, the distance passed to handleSwipe below is 41 or -41.
                dragging = true;
            }

            // dragging stays true only when handleSwipe accepts the distance.
            if (leftward ? !handleSwipe(-ReaderState.swipeThreshold - 1.0F) : !handleSwipe(ReaderState.swipeThreshold + 1.0F)) {
                dragging = false;
            }
        }
    }

    public final void startReading() {
        // A running narration is stopped before startPlayback.
        isClipping = false;
        if (isReading) {
            bookState.stopPlayback();
        }

        bookState.startPlayback();
        // Unlike the tap toggle, this path sets isReading at once.
        isReading = true;
        lastDrawTime = lastUpdate = System.currentTimeMillis();
        autoReadActive = false;
        if (wordHintImage != null && !wordHintDone && !ReaderState.wordHintShown) {
            wordHintDone = true;
            // This path also records the word hint as seen, so startPage skips it on later panes.
            ReaderState.wordHintSeen = true;
            fadeElapsed = 0.0f;
            wordHintElapsed = 0.0f;
        }
    }

    @Override
    public final void onTurnDone() {
        // Tears the view down for good: recycles bitmaps, stops zoom tasks and timers, and sets
        // nearly every field to null. No other method can run on this view afterwards.
        super.releaseResources();
        if (pageBitmap != null) {
            pageBitmap.recycle();
        }

        pageBitmap = null;
        for (int i = 0; i < hotspotBitmaps.size(); i++) {
            ((Bitmap) hotspotBitmaps.get(i)).recycle();
            hotspotBitmaps.set(i, null);
            // hotspotMatrices is cleared in step with hotspotBitmaps.
            if (hotspotMatrices != null && hotspotMatrices.size() > 0) {
                hotspotMatrices.set(i, null);
            }
        }

        hotspotBitmaps.clear();
        hotspotMatrices.clear();
        hotspotBitmaps = null;
        hotspotMatrices = null;
        pageScale = null;
        scratchPoint = null;
        pageMatrix3 = null;
        // clearActiveTiles recycles the tiles before the list is dropped.
        clearActiveTiles();
        activeTiles.clear();
        activeTiles = null;
        for (int i = 0; i < hitRegions.size(); i++) {
            ((ClipInfo) hitRegions.get(i)).bounds = null;
            ((ClipInfo) hitRegions.get(i)).clipRegion = null;
            ((ClipInfo) hitRegions.get(i)).clipPath = null;
            hitRegions.set(i, null);
        }

        hitRegions.clear();
        hitRegions = null;
        currentOffset = null;
        currentScale = null;
        currentPosition = null;
        PageRenderer renderer = bookState;
        // The renderer is detached from this view before its lists are emptied.
        renderer.ownerView = null;
        if (renderer.sequenceIndices != null) {
            for (int i = 0; i < renderer.sequenceIndices.size(); i++) {
                // Zoom tasks are flagged as stopped before their timers are cancelled below.
                if (((ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(i))).zoomInTimer != null
                        && ((ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(i))).zoomInTask != null) {
                    ((ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(i))).zoomInTask.isStopped = true;
                }

                if (((ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(i))).zoomOutTimer != null
                        && ((ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(i))).zoomOutTask != null) {
                    ((ZoomAnimation) renderer.sprites.get((Integer) renderer.sequenceIndices.get(i))).zoomOutTask.isStopped = true;
                }
            }
        }

        // Every sprite's zoom timers are cancelled, not only those in reading order.
        for (int i = 0; i < renderer.sprites.size(); i++) {
            ZoomAnimation element = (ZoomAnimation) renderer.sprites.get(i);
            if (element.zoomInTimer != null) {
                element.zoomInTimer.cancel();
            }

            if (element.zoomOutTimer != null) {
                element.zoomOutTimer.cancel();
            }
        }

        for (int i = 0; i < renderer.sprites.size(); i++) {
            renderer.sprites.set(i, null);
        }

        renderer.sprites.clear();
        renderer.sprites = null;
        for (int i = 0; i < renderer.currentSprites.size(); i++) {
            renderer.currentSprites.set(i, null);
        }

        renderer.currentSprites.clear();
        renderer.currentSprites = null;
        for (int i = 0; i < renderer.groupSpriteLists.size(); i++) {
            for (int j = 0; j < ((List) renderer.groupSpriteLists.get(i)).size(); j++) {
                ZoomAnimation sprite = (ZoomAnimation) ((List) renderer.groupSpriteLists.get(i)).get(j);
                sprite.outlineColor = null;
                if (sprite.thumbnail != null) {
                    sprite.thumbnail.recycle();
                }

                sprite.thumbnail = null;
                if (sprite.preview != null && sprite.preview != sprite.thumbnail) {
                    sprite.preview.recycle();
                }

                sprite.preview = null;
                sprite.area = null;
                sprite.rect = null;
                sprite.anchor = null;
                ((List) renderer.groupSpriteLists.get(i)).set(j, null);
            }

            ((List) renderer.groupSpriteLists.get(i)).clear();
            renderer.groupSpriteLists.set(i, null);
        }

        renderer.groupSpriteLists.clear();
        renderer.groupSpriteLists = null;
        for (int i = 0; i < renderer.sequenceIndices.size(); i++) {
            renderer.sequenceIndices.set(i, null);
        }

        renderer.sequenceIndices.clear();
        renderer.sequenceIndices = null;
        for (int i = 0; i < renderer.currentIndices.size(); i++) {
            renderer.currentIndices.set(i, null);
        }

        renderer.currentIndices.clear();
        renderer.currentIndices = null;
        for (int i = 0; i < renderer.groupIndexLists.size(); i++) {
            for (int j = 0; j < ((List) renderer.groupIndexLists.get(i)).size(); j++) {
                ((List) renderer.groupIndexLists.get(i)).set(j, null);
            }

            ((List) renderer.groupIndexLists.get(i)).clear();
            renderer.groupIndexLists.set(i, null);
        }

        renderer.groupIndexLists.clear();
        renderer.groupIndexLists = null;
        for (int i = 0; i < renderer.lineIndices.size(); i++) {
            renderer.lineIndices.set(i, null);
        }

        renderer.lineIndices.clear();
        renderer.lineIndices = null;
        for (int i = 0; i < renderer.selectedIndices.size(); i++) {
            renderer.selectedIndices.set(i, null);
        }

        renderer.selectedIndices.clear();
        renderer.selectedIndices = null;
        renderer.timings = null;
        if (renderer.textLines != null) {
            for (int i = 0; i < renderer.textLines.size(); i++) {
                renderer.textLines.set(i, null);
            }

            renderer.textLines.clear();
            renderer.textLines = null;
        }

        renderer.clipRegion = null;
        for (int i = 0; i < renderer.runStates.size(); i++) {
            ItemState item = (ItemState) renderer.runStates.get(i);
            item.bounds = null;
            item.lineOrigin = null;
            item.center = null;
            if (item.lines != null) {
                for (int j = 0; j < item.lines.size(); j++) {
                    item.lines.set(j, null);
                    item.linePositions.set(j, null);
                }

                item.lines.clear();
                if (item.linePositions != null) {
                    item.linePositions.clear();
                }
            }

            item.lines = null;
            item.linePositions = null;
            item.transform = null;
            item.image = null;
            renderer.runStates.set(i, null);
        }

        renderer.runStates.clear();
        renderer.runStates = null;
        renderer.pageView = null;
        renderer.bookData = null;
        renderer.baseMatrix = null;
        renderer.pageMatrix = null;
        renderer.canvasMatrix = null;
        renderer.tempMatrix = null;
        renderer.tempRect = null;
        renderer.tempRectF = null;
        renderer.topLeftPoint = null;
        renderer.bottomRightPoint = null;
        renderer.rotatedCanvasMatrix = null;
        renderer.rotateMatrix = null;
        renderer.matrixValues = null;
        renderer.scaleMatrix = null;
        bookState = null;
        paint = null;
        pageInterpolator = null;
        hintInterpolator = null;
        swipeHintPosition = null;
        tapHintPosition = null;
        tapHintRect = null;
        wordHintPosition = null;
        hintPosition = null;
        hintMatrix = null;
        clipRect = null;
        currentTransform = null;
        linkedView = null;
        nextView = null;
        // Timed tasks are detached from this view before their timers are cancelled.
        if (pageTurnTask != null) {
            pageTurnTask.target = null;
        }

        if (readAloudTask != null) {
            readAloudTask.target = null;
        }

        if (pageTimer != null) {
            pageTimer.cancel();
        }

        if (readAloudTimer != null) {
            readAloudTimer.cancel();
        }

        if (wordTimer != null) {
            wordTimer.cancel();
        }

        bitmapLoader = null;
        currentPage = null;
        cachedBitmap = null;
        if (swipeHintImage != null) {
            swipeHintImage.recycle();
        }

        swipeHintImage = null;
        if (tapHintImage != null) {
            tapHintImage.recycle();
        }

        tapHintImage = null;
        if (wordHintImage != null) {
            wordHintImage.recycle();
        }

        wordHintImage = null;
        if (touchHintImage != null) {
            touchHintImage.recycle();
        }

        touchHintImage = null;
        appContext = null;
        touchOffset = null;
        pageMatrix = null;
        canvasMatrix = null;
        mainMenuDialog = null;
        hotspotPage = null;
        linkPage = null;
        backgroundRect = null;
        flakeMatrix = null;
        layerMatrix = null;
        srcPoints = null;
        dstPoints = null;
        random = null;
        hintShrinkMatrix = null;
        debugRect = null;
        textBounds = null;
        // System.gc only requests a collection.
        System.gc();
    }

    public final void onLeave() {
        // dragging prevents a second turn request from being sent.
        if (!dragging) {
            // dragging is set first and stays set even when turnPage refuses, which it does while
            // a transition is pending or off the story, so this view then consumes every touch.
            dragging = true;
            ((BookPager) getParent()).turnPage(true, false, false, false);
            isLoaded = false;
        }
    }

    public final void finishTransition() {
        // Marks the transition as complete, so onDraw holds the end pose.
        isSliding = false;
        isFinished = true;
        isLinked = false;
        transitionDone = true;
        isIdle = false;
    }

    public final void startReadAloud() {
        // Only in read-myself mode. Replaces any running trigger timer with a fresh 50 ms one,
        // after detaching the old task.
        if (BookPager.readMode == ReadMode.READMODE_READMYSELF) {
            if (isReading) {
                bookState.stopPlayback();
                // Input stays disabled after stopping narration until a later tap path re-enables
                // it.
                inputEnabled = false;
            }

            if (readAloudTimer != null) {
                readAloudTimer.cancel();
                readAloudTask.target = null;
            }

            touchReleased = false;
            autoReadActive = true;
            readAloudTimer = new Timer();
            readAloudTask = new TimedTriggerTask(this);
            readAloudTask.tickStep = 50L;
            readAloudTask.target = this;
            // The first tick comes after 50 ms, then one every 50 ms until the timer is cancelled.
            readAloudTimer.schedule(readAloudTask, 50L, 50L);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Nothing is drawn until a page bitmap exists. Once drawSuspended is set, this view draws
        // nothing further.
        if (pageBitmap != null && !ReaderState.isReady && !drawSuspended) {
            // getMatrix returns a copy, so canvasMatrix can be edited and then set back.
            canvasMatrix = canvas.getMatrix();
            float[] values = new float[9];
            canvasMatrix.getValues(values);
            // The canvas translation is replaced with the page offsets, while its scale and skew
            // are kept.
            values[Matrix.MTRANS_X] = BookPager.pageOffsetX;
            values[Matrix.MTRANS_Y] = ReaderState.pageOffsetY;
            canvasMatrix.setValues(values);
            // baseMatrix keeps the canvas matrix with page offsets, before scaleX is applied.
            baseMatrix.set(canvasMatrix);
            canvas.setMatrix(canvasMatrix);
            if (!animationSkipped) {
                // When locked, the frame still draws, but every clock below advances by zero,
                // freezing the camera, text, snow and hints.
                long delta = computeDelta();
                if (ReaderState.isLocked) {
                    delta = 0L;
                }

                // The shared tint filter colours every draw made with this paint.
                paint.setColorFilter(ReaderState.tintFilter);
                layerMatrix.reset();
                transitionMatrix.reset();
                // The camera moves during a forward turn until isFinished, or during a backward
                // turn after it has finished and until transitionDone. Otherwise the pose is held.
                if (isBackward && isFinished && !transitionDone || !isBackward && !isFinished) {
                    // -1 marks a transition not yet started. The first animating frame pins it to
                    // 0, so the delay counts from the first drawn frame rather than from
                    // startPage.
                    if (animationTime == -1L) {
                        animationTime = 0L;
                    }

                    // The frame after this window takes the exact end pose and sets
                    // transitionDone.
                    if (animationTime <= transitionDelay + transitionDuration) {
                        // Progress waits out transitionDelay, then runs from 0 to 1 over
                        // transitionDuration. With a delay of 500, a duration of 1000 and
                        // animationTime 1000, progress is 0.5. The strict > means a zero duration
                        // never divides: at animationTime equal to the delay progress is 0, and
                        // any later time takes the else branch.
                        float progress = animationTime > transitionDelay ? (float) (animationTime - transitionDelay) / transitionDuration : 0.0F;
                        // AccelerateDecelerate keeps 0.5 at 0.5 but turns 0.25 into about 0.15, so
                        // the move starts and ends slowly.
                        float interpolation = pageInterpolator.getInterpolation(progress);
                        // Each value is a linear blend between the poses: a start scale of 1 and
                        // an end scale of 2 at interpolation 0.5 give 1.5.
                        float pageScaleX = currentTransform.bottomLeft.x + (currentTransform.bottomRight.x - currentTransform.bottomLeft.x) * interpolation;
                        float pageScaleY = currentTransform.bottomLeft.y + (currentTransform.bottomRight.y - currentTransform.bottomLeft.y) * interpolation;
                        float offsetX = currentTransform.topLeft.x + (currentTransform.topRight.x - currentTransform.topLeft.x) * interpolation;
                        float offsetY = interpolation * (currentTransform.topRight.y - currentTransform.topLeft.y) + currentTransform.topLeft.y;
                        currentOffset.x = offsetX;
                        currentOffset.y = offsetY;
                        currentScale.x = pageScaleX;
                        currentScale.y = pageScaleY;
                        // Same centre-pivot scale and shift as in startPage, giving x' =
                        // pageScaleX * x + offsetX in page units. This matrix is handed to the
                        // renderer in setBaseMatrices.
                        transitionMatrix.preScale(pageScaleX, pageScaleY, pageWidth / 2, pageHeight / 2);
                        transitionMatrix.postTranslate((pageScaleX - 1.0F) * pageWidth / 2.0F + offsetX, (pageScaleY - 1.0F) * pageHeight / 2.0F + offsetY);
                        // layerMatrix also folds in pageScale, taking bitmap pixels to page units
                        // first. The page bitmap and the hotspot bitmaps are placed through it.
                        float layerScaleX = pageScaleX * pageScale.x;
                        float layerScaleY = pageScaleY * pageScale.y;
                        layerMatrix.preScale(layerScaleX, layerScaleY, pageWidth / 2, pageHeight / 2);
                        layerMatrix.postTranslate((layerScaleX - 1.0F) * pageWidth / 2.0F + offsetX, offsetY + (layerScaleY - 1.0F) * pageHeight / 2.0F);
                        // Hotspot rects are rebuilt every frame: each element.transform undoes its
                        // authoring pane's pose, and layerMatrix applies the current one.
                        // shape.topLeft and shape.topRight serve as the rect's two opposite
                        // corners.
                        for (int i = 0; i < hotspotBitmaps.size(); i++) {
                            PaneOverlay element = (PaneOverlay) hotspotPage.hotspots.get(i);
                            if (!element.fixed) {
                                ((Matrix) hotspotMatrices.get(i)).set(element.transform);
                                ((Matrix) hotspotMatrices.get(i)).postConcat(layerMatrix);
                                // srcPoints and dstPoints take the shape's two opposite corners
                                // and are mapped in place.
                                srcPoints[0] = element.shape.topLeft.x;
                                srcPoints[1] = element.shape.topLeft.y;
                                dstPoints[0] = element.shape.topRight.x;
                                dstPoints[1] = element.shape.topRight.y;
                                ((Matrix) hotspotMatrices.get(i)).mapPoints(dstPoints);
                                ((Matrix) hotspotMatrices.get(i)).mapPoints(srcPoints);
                                element.srcRect.left = 0;
                                element.srcRect.top = 0;
                                element.srcRect.right = ((Bitmap) hotspotBitmaps.get(i)).getWidth();
                                element.srcRect.bottom = ((Bitmap) hotspotBitmaps.get(i)).getHeight();
                                // Moving frames truncate the mapped corners, while the held pose
                                // below rounds them.
                                element.dstRect.left = (int) srcPoints[0];
                                element.dstRect.top = (int) srcPoints[1];
                                element.dstRect.right = (int) dstPoints[0];
                                element.dstRect.bottom = (int) dstPoints[1];
                            }
                        }

                        // animationTime grows here only while the camera moves. Once
                        // transitionDone is set it keeps growing further down, and text and hint
                        // timing compare it against transitionLength.
                        animationTime += delta;
                    } else {
                        // Once past the window, the end pose is used exactly.
                        float pageScaleX = currentTransform.bottomRight.x;
                        float pageScaleY = currentTransform.bottomRight.y;
                        float offsetX = currentTransform.topRight.x;
                        float offsetY = currentTransform.topRight.y;
                        currentOffset.set(currentTransform.topRight);
                        currentScale.set(currentTransform.bottomRight);
                        transitionMatrix.preScale(pageScaleX, pageScaleY, pageWidth / 2, pageHeight / 2);
                        transitionMatrix.postTranslate((pageScaleX - 1.0F) * pageWidth / 2.0F + offsetX, (pageScaleY - 1.0F) * pageHeight / 2.0F + offsetY);
                        float layerScaleX = pageScaleX * pageScale.x;
                        float layerScaleY = pageScaleY * pageScale.y;
                        layerMatrix.preScale(layerScaleX, layerScaleY, pageWidth / 2, pageHeight / 2);
                        layerMatrix.postTranslate((layerScaleX - 1.0F) * pageWidth / 2.0F + offsetX, (layerScaleY - 1.0F) * pageHeight / 2.0F + offsetY);
                        for (int i = 0; i < hotspotBitmaps.size(); i++) {
                            PaneOverlay element = (PaneOverlay) hotspotPage.hotspots.get(i);
                            if (!element.fixed) {
                                ((Matrix) hotspotMatrices.get(i)).set(element.transform);
                                ((Matrix) hotspotMatrices.get(i)).postConcat(layerMatrix);
                                srcPoints[0] = element.shape.topLeft.x;
                                srcPoints[1] = element.shape.topLeft.y;
                                dstPoints[0] = element.shape.topRight.x;
                                dstPoints[1] = element.shape.topRight.y;
                                ((Matrix) hotspotMatrices.get(i)).mapPoints(dstPoints);
                                ((Matrix) hotspotMatrices.get(i)).mapPoints(srcPoints);
                                element.srcRect.left = 0;
                                element.srcRect.top = 0;
                                element.srcRect.right = ((Bitmap) hotspotBitmaps.get(i)).getWidth();
                                element.srcRect.bottom = ((Bitmap) hotspotBitmaps.get(i)).getHeight();
                                element.dstRect.left = (int) srcPoints[0];
                                element.dstRect.top = (int) srcPoints[1];
                                element.dstRect.right = (int) dstPoints[0];
                                element.dstRect.bottom = (int) dstPoints[1];
                            }
                        }

                        // transitionDone sends later frames to the held branch and lets presses
                        // through.
                        transitionDone = true;
                    }
                } else {
                    float pageScaleX;
                    float pageScaleY;
                    float offsetX;
                    float offsetY;
                    // A finished transition uses the end pose. An interrupted one freezes at the
                    // last interpolated values kept in currentOffset and currentScale.
                    if (transitionDone) {
                        pageScaleX = currentTransform.bottomRight.x;
                        pageScaleY = currentTransform.bottomRight.y;
                        offsetX = currentTransform.topRight.x;
                        offsetY = currentTransform.topRight.y;
                        currentOffset.set(currentTransform.topRight);
                        currentScale.set(currentTransform.bottomRight);
                    } else {
                        pageScaleX = currentScale.x;
                        pageScaleY = currentScale.y;
                        offsetX = currentOffset.x;
                        offsetY = currentOffset.y;
                    }

                    transitionMatrix.preScale(pageScaleX, pageScaleY, pageWidth / 2, pageHeight / 2);
                    transitionMatrix.postTranslate((pageScaleX - 1.0F) * pageWidth / 2.0F + offsetX, (pageScaleY - 1.0F) * pageHeight / 2.0F + offsetY);
                    float layerScaleX = pageScaleX * pageScale.x;
                    float layerScaleY = pageScaleY * pageScale.y;
                    layerMatrix.preScale(layerScaleX, layerScaleY, pageWidth / 2, pageHeight / 2);
                    layerMatrix.postTranslate(offsetX + (layerScaleX - 1.0F) * pageWidth / 2.0F, offsetY + (layerScaleY - 1.0F) * pageHeight / 2.0F);
                    for (int i = 0; i < hotspotBitmaps.size(); i++) {
                        PaneOverlay element = (PaneOverlay) hotspotPage.hotspots.get(i);
                        if (!element.fixed) {
                            ((Matrix) hotspotMatrices.get(i)).set(element.transform);
                            ((Matrix) hotspotMatrices.get(i)).postConcat(layerMatrix);
                            srcPoints[0] = element.shape.topLeft.x;
                            srcPoints[1] = element.shape.topLeft.y;
                            dstPoints[0] = element.shape.topRight.x;
                            dstPoints[1] = element.shape.topRight.y;
                            ((Matrix) hotspotMatrices.get(i)).mapPoints(dstPoints);
                            ((Matrix) hotspotMatrices.get(i)).mapPoints(srcPoints);
                            element.srcRect.left = 0;
                            element.srcRect.top = 0;
                            element.srcRect.right = ((Bitmap) hotspotBitmaps.get(i)).getWidth();
                            element.srcRect.bottom = ((Bitmap) hotspotBitmaps.get(i)).getHeight();
                            element.dstRect.left = Math.round(srcPoints[0]);
                            element.dstRect.top = Math.round(srcPoints[1]);
                            element.dstRect.right = Math.round(dstPoints[0]);
                            element.dstRect.bottom = Math.round(dstPoints[1]);
                        }
                    }
                }

                if (transitionDone) {
                    animationTime += delta;
                }

                // scaleX squeezes only the x axis. pageMatrix keeps that canvas matrix, and
                // pageDrawMatrix appends the layer pose for the page bitmap.
                canvasMatrix.preScale(scaleX, 1.0F);
                pageDrawMatrix.set(canvasMatrix);
                pageDrawMatrix.preConcat(layerMatrix);
                pageMatrix.set(canvasMatrix);
                // clipTurnPage runs before any page content is drawn.
                clipTurnPage(canvas);
                paint.setDither(false);
                backgroundRect.top = 0;
                backgroundRect.bottom = BookPager.screenHeight;
                backgroundRect.left = 0;
                backgroundRect.right = BookPager.screenWidth;
                // The background colour is filled under the plain canvas matrix, before the page
                // bitmap is drawn over it with pageDrawMatrix.
                paint.setColor(currentPage.pageInfo.bgColor);
                canvas.drawRect(backgroundRect, paint);
                canvas.setMatrix(pageDrawMatrix);
                // The page bitmap is drawn at its origin, and pageDrawMatrix scales it to page
                // units and applies the camera.
                canvas.drawBitmap(pageBitmap, 0.0F, 0.0F, paint);
                // The renderer gets the live camera and page draw matrices for its text.
                bookState.setBaseMatrices(transitionMatrix, pageDrawMatrix);
                for (int i = 0; i < hotspotBitmaps.size(); i++) {
                    PaneOverlay element = (PaneOverlay) hotspotPage.hotspots.get(i);
                    if (!element.fixed) {
                        // Only the pulse, cycle and none effects are drawn; a hotspot with any
                        // other effect stays invisible. Alpha returns to 255 after each draw so
                        // later draws are not faded.
                        if (element.effect == EffectType.EFFECT_ALPHAPULSE) {
                            paint.setAlpha(pulseAlpha(element, delta));
                            // dstRect is already in canvas space, so these draws use the plain
                            // canvas matrix.
                            canvas.setMatrix(canvasMatrix);
                            canvas.drawBitmap((Bitmap) hotspotBitmaps.get(i), element.srcRect, element.dstRect, paint);
                            paint.setAlpha(255);
                        } else if (element.effect == EffectType.EFFECT_ALPHACYCLE) {
                            paint.setAlpha(cyclicAlpha(element, delta));
                            canvas.setMatrix(canvasMatrix);
                            canvas.drawBitmap((Bitmap) hotspotBitmaps.get(i), element.srcRect, element.dstRect, paint);
                            paint.setAlpha(255);
                        } else if (element.effect == EffectType.EFFECT_NONE) {
                            paint.setAlpha(255);
                            canvas.setMatrix(canvasMatrix);
                            canvas.drawBitmap((Bitmap) hotspotBitmaps.get(i), element.srcRect, element.dstRect, paint);
                        }
                    }
                }

                for (int i = 0; i < currentPage.hotspots.size(); i++) {
                    PaneOverlay element = (PaneOverlay) currentPage.hotspots.get(i);
                    // Fixed overlays are placed straight from their shape in canvas space and do
                    // not follow the camera pose.
                    if (element.fixed) {
                        element.srcRect.left = 0;
                        element.srcRect.top = 0;
                        element.srcRect.right = ((Bitmap) hotspotBitmaps.get(i)).getWidth();
                        element.srcRect.bottom = ((Bitmap) hotspotBitmaps.get(i)).getHeight();
                        element.dstRect.left = (int) element.shape.topLeft.x;
                        element.dstRect.top = (int) element.shape.topLeft.y;
                        element.dstRect.right = (int) element.shape.topRight.x;
                        element.dstRect.bottom = (int) element.shape.topRight.y;
                        canvas.setMatrix(canvasMatrix);
                        canvas.drawBitmap((Bitmap) hotspotBitmaps.get(i), element.srcRect, element.dstRect, paint);
                    }
                }

                canvas.setMatrix(canvasMatrix);
                paint.setAlpha(255);
                // snowField is the page-level snow, shared by all panes of the page.
                snowField = currentPage.pageInfo.snow;
                if (currentPage.pageInfo.hasSnow && snowField != null) {
                    // The snow advances in seconds.
                    snowField.update(delta / 1000.0F);
                    flakeMatrix.reset();
                    // Convert the flakes' fall direction from radians to degrees
                    float angle = ((Snowflake) snowField.flakes.get(0)).angle / 0.017453333F;
                    // flakeMatrix was just reset, so the canvas draws with the identity and each
                    // flake's own matrix carries the whole transform.
                    canvas.setMatrix(flakeMatrix);
                    for (int i = 0; i < snowField.flakeCount; i++) {
                        Snowflake flake = (Snowflake) snowField.flakes.get(i);
                        flakeMatrix.set(canvasMatrix);
                        if (snowField.spinEnabled) {
                            // Spin rotates the flake about the canvas origin before it is moved to
                            // its position.
                            flakeMatrix.preRotate(flake.rotation);
                        }

                        flakeMatrix.postTranslate(flake.x, flake.y);
                        ArrayList bitmaps;
                        if (currentPage.pageInfo.altSnowBitmaps != null) {
                            bitmaps = currentPage.pageInfo.altSnowBitmaps;
                        } else {
                            bitmaps = snowField.bitmaps;
                        }

                        int halfWidth = ((Bitmap) bitmaps.get(flake.bitmapIndex)).getWidth() / 2;
                        // Each flake is turned by angle - 180 degrees about a point half a bitmap
                        // width in from its position.
                        flakeMatrix.postRotate(angle - 180.0F, flake.x + halfWidth + BookPager.pageOffsetX, halfWidth + flake.y);
                        canvas.drawBitmap((Bitmap) bitmaps.get(flake.bitmapIndex), flakeMatrix, paint);
                    }
                }

                canvas.setMatrix(canvasMatrix);
                paint.setAlpha(255);
                if (currentPage.snowEnabled && currentPage.snowField != null) {
                    // On every pane except the first, this snow fades in linearly over 700 ms once
                    // transitionLength has passed. snowFadeTime 350 gives alpha 127, and anything
                    // from 700 upward is clamped to 255.
                    if (currentPage != currentPage.pageInfo.panes.get(0)) {
                        // Alpha is taken before snowFadeTime grows, so each frame shows the fade
                        // of the frame before.
                        int alpha = (int) (255.0F * (snowFadeTime / 700.0F));
                        if (alpha > 255) {
                            alpha = 255;
                        }

                        // The fade clock runs only after transitionLength, so this snow stays
                        // hidden until then.
                        if (animationTime > transitionLength) {
                            snowFadeTime += delta;
                        }

                        // Only panes after the first get this faded alpha; the first pane keeps
                        // 255.
                        paint.setAlpha(alpha);
                    }

                    currentPage.snowField.update(delta / 1000.0F);
                    flakeMatrix.reset();
                    float angle = ((Snowflake) currentPage.snowField.flakes.get(0)).angle / 0.017453333F;
                    canvas.setMatrix(flakeMatrix);
                    for (int i = 0; i < currentPage.snowField.flakeCount; i++) {
                        Snowflake flake = (Snowflake) currentPage.snowField.flakes.get(i);
                        flakeMatrix.set(canvasMatrix);
                        if (currentPage.snowField.spinEnabled) {
                            flakeMatrix.preRotate(flake.rotation);
                        }

                        flakeMatrix.postTranslate(flake.x, flake.y);
                        ArrayList bitmaps = currentPage.snowBitmaps;
                        int halfWidth = ((Bitmap) bitmaps.get(flake.bitmapIndex)).getWidth() / 2;
                        flakeMatrix.postRotate(angle - 180.0F, flake.x + halfWidth + BookPager.pageOffsetX, halfWidth + flake.y);
                        canvas.drawBitmap((Bitmap) bitmaps.get(flake.bitmapIndex), flakeMatrix, paint);
                    }
                }

                paint.setAlpha(255);
                boolean tileMoving = false;
                canvas.setMatrix(canvasMatrix);
                boolean textDrawn = false;
                // Text is drawn once the renderer is ready or the page has no intro length, and
                // never during a turn. During an unfinished backward turn textDelta stays 0, so
                // the text is redrawn without advancing.
                if ((bookState.drawReady || transitionLength == 0L) && !isTurning) {
                    float textDelta = 0.0F;
                    // textDelta is the frame's delta, except during a backward turn that has not
                    // finished.
                    if (!isBackward || isBackward && isFinished) {
                        textDelta = delta;
                    }

                    for (int i = 0; i < activeTiles.size(); i++) {
                        // Tiles advance by the full delta even when textDelta is 0.
                        if (((AnimatedText) activeTiles.get(i)).advance(delta)) {
                            tileMoving = true;
                        } else {
                            // A tile whose advance returns false gives up its word selection.
                            bookState.removeSelection(((AnimatedText) activeTiles.get(i)).selection);
                        }
                    }

                    // The last drawPage flag is true only while animationTime is still within
                    // transitionLength.
                    if (bookState.drawReady && transitionLength != 0L && animationTime <= transitionLength) {
                        isReading = bookState.drawPage(textDelta, canvas, tileMoving, false, true);
                    } else {
                        isReading = bookState.drawPage(textDelta, canvas, tileMoving, false, false);
                    }

                    // textDrawn lets the backup path below skip a second draw in this frame.
                    textDrawn = true;
                }

                canvas.setMatrix(canvasMatrix);
                // Backup path: after transitionLength the text is drawn here if the block above
                // skipped it this frame.
                if (animationTime > transitionLength) {
                    canvas.setMatrix(canvasMatrix);
                    if (!isTurning && !textDrawn) {
                        for (int i = 0; i < activeTiles.size(); i++) {
                            if (((AnimatedText) activeTiles.get(i)).advance(delta)) {
                                tileMoving = true;
                            } else {
                                bookState.removeSelection(((AnimatedText) activeTiles.get(i)).selection);
                            }
                        }

                        // The backup draw always passes false as the last flag.
                        isReading = bookState.drawPage(delta, canvas, tileMoving, false, false);
                    }
                }

                // cachedBitmap is the corner marker: BookPager.returnBitmap normally, swapped to
                // BookPager.returnPressedBitmap while a press rests inside clipRect.
                if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY && !ReaderState.isDebug) {
                    canvas.setMatrix(canvasMatrix);
                    // markerAlpha is a fraction, so 0.5 draws the marker at alpha 127.
                    paint.setAlpha((int) (255.0F * ReaderState.markerAlpha));
                    canvas.drawBitmap(cachedBitmap, clipRect.left, clipRect.top, paint);
                    paint.setAlpha(255);
                }

                // Hints start only after transitionLength, so the camera move and text intro
                // finish first. No hints show while ReaderState.isDebug is set.
                if (animationTime > transitionLength && !ReaderState.isDebug) {
                    if (swipeHintImage != null) {
                        // The hand swipe, tap and word hints all share hintPhase, hintTimer,
                        // hintPosition and hintRotation. If more than one runs on a page, each
                        // steps the others' state.
                        if (ReaderState.handHints) {
                            hintShowing = true;
                            // The hand waits until hintElapsed reaches the swipe delay. With a 4.5
                            // s delay, nothing is drawn for the first 4.5 s after
                            // transitionLength.
                            if (hintElapsed >= swipeHintDelay) {
                                int alpha = 0;
                                // Hand swipe hint: fade in, slide left, pause
                                switch (hintPhase) {
                                    case 0:
                                        // Phase 0 ramps alpha by hintTimer / handFadeInTime. The
                                        // first frame that would exceed 255 switches to phase 1
                                        // and draws at full alpha.
                                        alpha = (int) (hintTimer / ReaderState.handFadeInTime * 255.0F);
                                        if (alpha > 255) {
                                            alpha = 255;
                                            hintTimer = 0.0F;
                                            hintPhase = 1;
                                            break;
                                        }

                                        hintPosition.x = swipeHintPosition.x;
                                        hintPosition.y = swipeHintPosition.y;
                                        // The hand stays tilted by handRotation while it fades in.
                                        hintRotation = ReaderState.handRotation;
                                        hintTimer += delta / 1000.0F;
                                        break;
                                    case 1: {
                                        alpha = 255;
                                        // When the timer overruns handMoveTime, the hand's final
                                        // position is computed but drawn at alpha 0. Phase 2 then
                                        // begins with the timer cleared.
                                        if (hintTimer > ReaderState.handMoveTime) {
                                            float progress = hintTimer / ReaderState.handMoveTime;
                                            float interpolation = hintInterpolator.getInterpolation(progress);
                                            // The interpolator is applied twice for the final
                                            // position.
                                            float eased = hintInterpolator.getInterpolation(interpolation);
                                            hintPosition.y = (int) swipeHintPosition.y;
                                            float travel = 0.6F * ReaderState.viewWidth;
                                            hintPosition.x = (int) (swipeHintPosition.x - travel * eased);
                                            hintRotation = (1.0F - eased) * ReaderState.handRotation;
                                            alpha = 0;
                                            hintTimer = 0.0F;
                                            hintPhase = 2;
                                            break;
                                        }

                                        float progress = hintTimer / ReaderState.handMoveTime;
                                        // The last handFadeOutTime seconds of the move fade out
                                        // linearly. With a 2 s move, a 0.5 s fade and the timer at
                                        // 1.75 s, alpha is (1 - 0.25 / 0.5) * 255 = 127.
                                        if (hintTimer > ReaderState.handMoveTime - ReaderState.handFadeOutTime) {
                                            alpha = (int) ((1.0F - (hintTimer - (ReaderState.handMoveTime - ReaderState.handFadeOutTime)) / ReaderState.handFadeOutTime) * 255.0F);
                                            if (alpha < 0) {
                                                alpha = 0;
                                            }
                                        }

                                        float interpolation = hintInterpolator.getInterpolation(progress);
                                        hintPosition.y = (int) swipeHintPosition.y;
                                        // The hand travels 60% of the view width to the left,
                                        // while its rotation eases from handRotation down to 0.
                                        float travel = 0.6F * ReaderState.viewWidth;
                                        hintPosition.x = (int) (swipeHintPosition.x - travel * interpolation);
                                        hintRotation = (1.0F - interpolation) * ReaderState.handRotation;
                                        hintTimer += delta / 1000.0F;
                                        break;
                                    }
                                    case 2:
                                        // Phase 2 is the pause, with the local alpha held at 0.
                                        // After handPauseTime the cycle restarts at phase 0, so
                                        // the swipe hint repeats for as long as this view draws.
                                        hintAlpha = 0;
                                        if (hintTimer > ReaderState.handPauseTime) {
                                            hintTimer = 0.0F;
                                            hintPhase = 0;
                                            break;
                                        }

                                        hintTimer += delta / 1000.0F;
                                        break;
                                    default:
                                        break;
                                }

                                paint.setAlpha(alpha);
                                hintMatrix.reset();
                                // The hand rotates about its own centre, then moves to
                                // hintPosition.
                                hintMatrix.preRotate(hintRotation, swipeHintImage.getWidth() / 2.0F, swipeHintImage.getHeight() / 2.0F);
                                hintMatrix.postTranslate(hintPosition.x, hintPosition.y);
                                canvas.drawBitmap(swipeHintImage, hintMatrix, paint);
                                // hintDrawn is set so that startPage does not load the swipe hint
                                // on later panes.
                                ReaderState.hintDrawn = true;
                                canvas.setMatrix(canvasMatrix);
                            }

                            hintElapsed += delta / 1000.0F;
                        } else {
                            hintShowing = true;
                            if (hintElapsed >= swipeHintDelay) {
                                int alpha;
                                // For hintFadeInTime seconds after the delay, alpha climbs from 0
                                // to full; the pulse below then takes over.
                                if (hintElapsed <= swipeHintDelay + ReaderState.hintFadeInTime) {
                                    // With a 0.5 s fade-in, 0.25 s in gives alpha 127.
                                    alpha = (int) (255.0F * (fadeElapsed / ReaderState.hintFadeInTime));
                                    fadeElapsed += delta / 1000.0F;
                                } else {
                                    // CycleInterpolator(1) returns sin(2 * pi * t), so the square
                                    // root is |cos(2 * pi * t)|, and alpha swings between
                                    // hintMinAlpha and full. Because t = 0.25 * pulseElapsed /
                                    // hintPulsePeriod, the peaks come every 2 * hintPulsePeriod
                                    // seconds. With a period of 1 s, pulseElapsed 0.5 s and
                                    // hintMinAlpha 0.3, the value is 0.3 + 0.7 * 0.707 = 0.795,
                                    // giving alpha 202.
                                    float cycle = 0.25F * pulseElapsed / ReaderState.hintPulsePeriod;
                                    // Subtracting the (long) cast keeps only the fractional part
                                    // of the cycle, from 0 up to 1.
                                    float interpolation = hintInterpolator.getInterpolation(cycle - (long) cycle);
                                    alpha = (int) (255.0
                                            * (ReaderState.hintMinAlpha + (1.0F - ReaderState.hintMinAlpha) * Math.sqrt(1.0 - interpolation * interpolation)));
                                    pulseElapsed += delta / 1000.0F;
                                }

                                paint.setAlpha(alpha);
                                // Hint images taller than 80 px are drawn at 70% size.
                                if (swipeHintImage.getHeight() > 80) {
                                    Matrix matrix = canvas.getMatrix();
                                    matrix.preScale(0.7F, 0.7F, swipeHintPosition.x + 0.7F * swipeHintImage.getWidth() / 2.0F,
                                            swipeHintPosition.y + 0.7F * swipeHintImage.getHeight() / 2.0F);
                                    canvas.setMatrix(matrix);
                                }

                                canvas.drawBitmap(swipeHintImage, swipeHintPosition.x, swipeHintPosition.y, paint);
                                ReaderState.hintDrawn = true;
                                canvas.setMatrix(canvasMatrix);
                            }

                            hintElapsed += delta / 1000.0F;
                        }
                    }

                    if (tapHintImage != null && !currentPage.tapHintDone) {
                        if (ReaderState.handHints) {
                            hintShowing = true;
                            // The tap hand waits on the same hintElapsed clock as the swipe hand.
                            if (hintElapsed >= tapHintDelay) {
                                // Hand tap hint: move in, tap, move out, pause
                                switch (hintPhase) {
                                    case 0: {
                                        // When the hand arrives, it injects an ACTION_DOWN and
                                        // ACTION_UP pair at tapHintPosition, shifted by
                                        // hintTouchOffsetX, so the demo tap goes through
                                        // onTouchEvent like a real one. touchHintActive starts the ring
                                        // drawn near the end of onDraw.
                                        if (hintTimer > ReaderState.handMoveTime) {
                                            // hintTimer restarts for the move back out.
                                            hintTimer = 0.0F;
                                            hintPhase = 1;
                                            hintShowing = false;
                                            long uptimeMillis = SystemClock.uptimeMillis();
                                            // The down and the up are dispatched back to back, so
                                            // the measured press length is near zero and counts as
                                            // a short press.
                                            dispatchTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN,
                                                    tapHintPosition.x + ReaderState.hintTouchOffsetX, tapHintPosition.y, 0));
                                            dispatchTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP,
                                                    tapHintPosition.x + ReaderState.hintTouchOffsetX, tapHintPosition.y, 0));
                                            // tapHintShown stops startPage from loading the tap
                                            // hint on later panes.
                                            ReaderState.tapHintShown = true;
                                            touchHintActive = true;
                                            break;
                                        }

                                        float progress = hintTimer / ReaderState.handMoveTime;
                                        // The hand rises from the bottom of the display and slides
                                        // in from 20% of the way towards the view's right edge.
                                        hintPosition.y = (int) (ReaderState.displayHeight + (tapHintPosition.y - ReaderState.displayHeight) * progress);
                                        float fromX = tapHintPosition.x + 0.2F * (ReaderState.viewWidth - tapHintPosition.x);
                                        hintPosition.x = (int) (fromX + (tapHintPosition.x - fromX) * progress);
                                        // The hand is shifted left by 15% of its width from the
                                        // computed x.
                                        hintPosition.x -= 0.15F * tapHintImage.getWidth();
                                        hintRotation = (1.0F - progress) * ReaderState.handRotation;
                                        hintTimer += delta / 1000.0F;
                                        break;
                                    }
                                    case 1: {
                                        // When the move out ends, the pause phases begin.
                                        if (hintTimer > ReaderState.handMoveTime) {
                                            hintTimer = 0.0F;
                                            hintShowing = false;
                                            ReaderState.tapHintShown = true;
                                            hintPhase = 2;
                                            break;
                                        }

                                        float progress = hintTimer / ReaderState.handMoveTime;
                                        hintPosition.y = (int) (tapHintPosition.y + (ReaderState.displayHeight - tapHintPosition.y) * progress);
                                        // On the way out, the hand drops back to the bottom edge
                                        // while drifting left by 30% of the distance to the right
                                        // edge.
                                        float toX = tapHintPosition.x - 0.3F * (ReaderState.viewWidth - tapHintPosition.x);
                                        // With the hint at x 400 and viewWidth 1000, toX is 400 -
                                        // 0.3 * 600 = 220.
                                        hintPosition.x = (int) ((toX - tapHintPosition.x) * progress + tapHintPosition.x);
                                        hintPosition.x -= 0.15F * tapHintImage.getWidth();
                                        hintRotation = (1.0F - progress) * ReaderState.handRotation;
                                        hintTimer += delta / 1000.0F;
                                        break;
                                    }
                                    case 2:
                                        // After 0.1 s, phase 2 falls through into phase 3 within
                                        // the same frame.
                                        if (hintTimer > 0.1F) {
                                            hintTimer = 0.0F;
                                            hintPhase = 3;
                                        }
                                        // falls through
                                    case 3:
                                        hintAlpha = 255;
                                        // The end of the pause marks this page's tap hint done,
                                        // which also fails the outer if on later frames, and stops
                                        // the ring.
                                        if (hintTimer > ReaderState.handPauseTime) {
                                            hintTimer = 0.0F;
                                            currentPage.tapHintDone = true;
                                            hintPhase = 0;
                                            touchHintActive = false;
                                            break;
                                        }

                                        hintTimer += delta / 1000.0F;
                                        break;
                                    default:
                                        break;
                                }

                                // The tap hand draws at full alpha through every phase.
                                paint.setAlpha(255);
                                hintMatrix.reset();
                                hintMatrix.postTranslate(hintPosition.x, hintPosition.y);
                                canvas.drawBitmap(tapHintImage, hintMatrix, paint);
                                ReaderState.hintDrawn = true;
                                canvas.setMatrix(canvasMatrix);
                            }

                            hintElapsed += delta / 1000.0F;
                        } else {
                            // The plain hint checks this view's tapHintDone, set by the first
                            // tap-region tile, besides the page's flag above.
                            if (!tapHintDone) {
                                hintShowing = true;
                                // Before the user taps, the plain tap hint waits tapHintDelay,
                                // fades in, then pulses.
                                if (tapHintElapsed >= tapHintDelay) {
                                    if (tapHintElapsed <= tapHintDelay + ReaderState.hintFadeInTime) {
                                        tapHintAlpha = (int) (255.0F * (fadeElapsed / ReaderState.hintFadeInTime));
                                        fadeElapsed += delta / 1000.0F;
                                    } else {
                                        float cycle = 0.25F * pulseElapsed / ReaderState.hintPulsePeriod;
                                        float interpolation = hintInterpolator.getInterpolation(cycle - (long) cycle);
                                        tapHintAlpha = (int) (255.0 * (ReaderState.hintMinAlpha
                                                + (1.0F - ReaderState.hintMinAlpha) * Math.sqrt(1.0 - interpolation * interpolation)));
                                        pulseElapsed += delta / 1000.0F;
                                    }

                                    paint.setAlpha(tapHintAlpha);
                                    canvas.drawBitmap(tapHintImage, tapHintPosition.x, tapHintPosition.y, paint);
                                }
                            } else {
                                int alpha;
                                // A tap resets tapHintElapsed to 0, so the hint keeps pulsing for
                                // tapHintLinger seconds after the tap before it shrinks and fades.
                                if (tapHintElapsed > currentPage.tapHintLinger) {
                                    // Shrink and fade out after the user tapped
                                    float scale = 1.0F - fadeElapsed / currentPage.tapHintFadeTime;
                                    // With a 0.5 s fade time, 0.25 s in gives scale 0.5 and half
                                    // of the last pulse alpha.
                                    alpha = (int) (tapHintAlpha * scale);
                                    if (alpha < 0) {
                                        alpha = 0;
                                    }

                                    fadeElapsed += delta / 1000.0F;
                                    // The floor keeps the scale from reaching zero or turning
                                    // negative and mirroring the image.
                                    if (scale < 0.01F) {
                                        scale = 0.01F;
                                    }

                                    hintShrinkMatrix.set(canvasMatrix);
                                    // The hint shrinks about the centre of its box.
                                    hintShrinkMatrix.preScale(scale, scale, (tapHintRect.left + tapHintRect.right) / 2.0F, (tapHintRect.top + tapHintRect.bottom) / 2.0F);
                                    canvas.setMatrix(hintShrinkMatrix);
                                } else {
                                    float cycle = 0.25F * pulseElapsed / ReaderState.hintPulsePeriod;
                                    float interpolation = hintInterpolator.getInterpolation(cycle - (long) cycle);
                                    tapHintAlpha = (int) (255.0
                                            * (ReaderState.hintMinAlpha + (1.0F - ReaderState.hintMinAlpha) * Math.sqrt(1.0 - interpolation * interpolation)));
                                    pulseElapsed += delta / 1000.0F;
                                    alpha = tapHintAlpha;
                                }

                                paint.setAlpha(alpha);
                                canvas.drawBitmap(tapHintImage, tapHintPosition.x, tapHintPosition.y, paint);
                                // A fully faded hint is marked done on the page.
                                if (alpha == 0) {
                                    hintShowing = false;
                                    // A faded hint marks the page's tap hint done, which stops
                                    // this block on later frames.
                                    currentPage.tapHintDone = true;
                                }
                            }

                            tapHintElapsed += delta / 1000.0F;
                        }
                    }

                    // The word hint runs only until ReaderState.wordHintShown is set.
                    if (wordHintImage != null && !ReaderState.wordHintShown) {
                        if (ReaderState.handHints) {
                            hintShowing = true;
                            if (hintElapsed >= wordHintDelay) {
                                // Hand word hint: move in, tap, wait, move out, pause
                                switch (hintPhase) {
                                    case 0: {
                                        // Same injected tap as the tap hint, but at wordHintPosition; it
                                        // reaches handleTap through onTouchEvent.
                                        if (hintTimer > ReaderState.handMoveTime) {
                                            hintTimer = 0.0F;
                                            hintPhase = 1;
                                            hintShowing = false;
                                            long uptimeMillis = SystemClock.uptimeMillis();
                                            dispatchTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN,
                                                    wordHintPosition.x + ReaderState.hintTouchOffsetX, wordHintPosition.y, 0));
                                            dispatchTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP,
                                                    wordHintPosition.x + ReaderState.hintTouchOffsetX, wordHintPosition.y, 0));
                                            // The word hint is recorded as seen as soon as the
                                            // hand taps.
                                            ReaderState.wordHintSeen = true;
                                            touchHintActive = true;
                                            break;
                                        }

                                        float progress = hintTimer / ReaderState.handMoveTime;
                                        hintPosition.y = (int) (ReaderState.displayHeight + (wordHintPosition.y - ReaderState.displayHeight) * progress);
                                        float fromX = wordHintPosition.x + 0.2F * (ReaderState.viewWidth - wordHintPosition.x);
                                        hintPosition.x = (int) (fromX + (wordHintPosition.x - fromX) * progress);
                                        hintPosition.x -= 0.15F * wordHintImage.getWidth();
                                        hintRotation = (1.0F - progress) * ReaderState.handRotation;
                                        hintTimer += delta / 1000.0F;
                                        break;
                                    }
                                    case 1:
                                        // Phase 1 holds the hand on the word for 0.1 s.
                                        if (hintTimer > 0.1F) {
                                            hintTimer = 0.0F;
                                            hintPhase = 2;
                                            break;
                                        }

                                        hintTimer += delta / 1000.0F;
                                        break;
                                    case 2: {
                                        if (hintTimer > ReaderState.handMoveTime) {
                                            hintTimer = 0.0F;
                                            hintShowing = false;
                                            ReaderState.wordHintSeen = true;
                                            hintPhase = 3;
                                            break;
                                        }

                                        float progress = hintTimer / ReaderState.handMoveTime;
                                        hintPosition.y = (int) (wordHintPosition.y + (ReaderState.displayHeight - wordHintPosition.y) * progress);
                                        float toX = wordHintPosition.x - 0.3F * (ReaderState.viewWidth - wordHintPosition.x);
                                        hintPosition.x = (int) ((toX - wordHintPosition.x) * progress + wordHintPosition.x);
                                        hintPosition.x -= 0.15F * wordHintImage.getWidth();
                                        hintRotation = (1.0F - progress) * ReaderState.handRotation;
                                        hintTimer += delta / 1000.0F;
                                        break;
                                    }
                                    case 3:
                                        hintAlpha = 255;
                                        // After the pause wordHintShown is set, which fails the
                                        // outer if from then on; hintPhase stays at 3.
                                        if (hintTimer > ReaderState.handPauseTime) {
                                            hintTimer = 0.0F;
                                            // Ending the word hand also marks the page's tap hint
                                            // done.
                                            currentPage.tapHintDone = true;
                                            ReaderState.wordHintShown = true;
                                            touchHintActive = false;
                                            break;
                                        }

                                        hintTimer += delta / 1000.0F;
                                        break;
                                    default:
                                        break;
                                }

                                // The word hand also draws at full alpha throughout.
                                paint.setAlpha(255);
                                hintMatrix.reset();
                                hintMatrix.postTranslate(hintPosition.x, hintPosition.y);
                                canvas.drawBitmap(wordHintImage, hintMatrix, paint);
                                ReaderState.hintDrawn = true;
                                canvas.setMatrix(canvasMatrix);
                            }

                            hintElapsed += delta / 1000.0F;
                        } else {
                            // The plain word hint checks wordHintDone, set by the first word tap
                            // or by startReading.
                            if (!wordHintDone) {
                                hintShowing = true;
                                if (wordHintElapsed >= wordHintDelay) {
                                    if (wordHintElapsed <= wordHintDelay + ReaderState.hintFadeInTime) {
                                        wordHintAlpha = (int) (255.0F * (fadeElapsed / ReaderState.hintFadeInTime));
                                        fadeElapsed += delta / 1000.0F;
                                    } else {
                                        float cycle = 0.25F * pulseElapsed / ReaderState.hintPulsePeriod;
                                        float interpolation = hintInterpolator.getInterpolation(cycle - (long) cycle);
                                        wordHintAlpha = (int) (255.0 * (ReaderState.hintMinAlpha
                                                + (1.0F - ReaderState.hintMinAlpha) * Math.sqrt(1.0 - interpolation * interpolation)));
                                        pulseElapsed += delta / 1000.0F;
                                    }

                                    paint.setAlpha(wordHintAlpha);
                                    canvas.drawBitmap(wordHintImage, wordHintPosition.x, wordHintPosition.y, paint);
                                }
                            } else {
                                int alpha;
                                // A word tap resets wordHintElapsed to 0, so the hint lingers for
                                // wordHintLinger seconds after the tap before shrinking.
                                if (wordHintElapsed > currentPage.wordHintLinger) {
                                    // Shrink and fade out after the user tapped a word
                                    float scale = 1.0F - fadeElapsed / currentPage.wordHintFadeTime;
                                    // The same shrink as the tap hint, pivoting on the word hint's
                                    // box.
                                    alpha = (int) (wordHintAlpha * scale);
                                    if (alpha < 0) {
                                        alpha = 0;
                                    }

                                    fadeElapsed += delta / 1000.0F;
                                    // The floor keeps the scale from reaching zero or turning
                                    // negative.
                                    if (scale < 0.01F) {
                                        scale = 0.01F;
                                    }

                                    hintShrinkMatrix.set(canvasMatrix);
                                    hintShrinkMatrix.preScale(scale, scale, (wordHintRect.left + wordHintRect.right) / 2.0F, (wordHintRect.top + wordHintRect.bottom) / 2.0F);
                                    canvas.setMatrix(hintShrinkMatrix);
                                } else {
                                    float cycle = 0.25F * pulseElapsed / ReaderState.hintPulsePeriod;
                                    float interpolation = hintInterpolator.getInterpolation(cycle - (long) cycle);
                                    wordHintAlpha = (int) (255.0
                                            * (ReaderState.hintMinAlpha + (1.0F - ReaderState.hintMinAlpha) * Math.sqrt(1.0 - interpolation * interpolation)));
                                    pulseElapsed += delta / 1000.0F;
                                    alpha = wordHintAlpha;
                                }

                                paint.setAlpha(alpha);
                                canvas.drawBitmap(wordHintImage, wordHintPosition.x, wordHintPosition.y, paint);
                                if (alpha == 0) {
                                    hintShowing = false;
                                    // A fully faded word hint is recorded in ReaderState, so
                                    // onDraw stops drawing it on later panes too.
                                    ReaderState.wordHintShown = true;
                                }
                            }

                            wordHintElapsed += delta / 1000.0F;
                        }
                    }

                    canvas.setMatrix(canvasMatrix);
                    // Tiles draw only after transitionLength, each with the plain canvas matrix.
                    for (int i = 0; i < activeTiles.size(); i++) {
                        canvas.setMatrix(canvasMatrix);
                        // A tile whose drawFrame returns false is recycled and its slot set to
                        // null; null slots are removed below.
                        if (!((AnimatedText) activeTiles.get(i)).drawFrame(canvas)) {
                            ((AnimatedText) activeTiles.get(i)).recycle();
                            activeTiles.set(i, null);
                        }
                    }

                    // Removal is skipped while onTouchEvent walks activeTiles, so that loop's
                    // indexes do not shift. The i-- keeps the index on the element that slid into
                    // the removed slot.
                    if (!updatingTiles) {
                        for (int i = 0; i < activeTiles.size(); i++) {
                            if (activeTiles.get(i) == null) {
                                activeTiles.remove(i);
                                i--;
                            }
                        }
                    }

                    canvas.setMatrix(canvasMatrix);
                }

                // advanceRequested is acted on once. On the last page with the view unlocked, the
                // page timer is cancelled and the pager navigates; otherwise leavingPage blocks a
                // second turn request. Both paths return without invalidate, so this view requests
                // no further frame itself.
                if (advanceRequested && !isTurning && !leavingPage) {
                    // Only the last pane of an unlocked view leaves the book. Otherwise, a locked
                    // last pane included, a forward turn is requested.
                    if (!((BookPager) getParent()).hasNextPage() && !locked) {
                        // navigate from the story clears the saved position, since this is the
                        // last pane, and returns to the title with a turn.
                        advanceRequested = false;
                        // The automatic turn is stopped before the book is left.
                        if (pageTimer != null) {
                            if (pageTurnTask != null) {
                                pageTurnTask.target = null;
                            }

                            pageTimer.cancel();
                        }

                        ((BookPager) getParent()).navigate(true, false);
                        // The repeated background is still drawn on the leaving frame.
                        drawRepeatedBackground(canvas);
                        return;
                    }

                    // An automatic forward turn is requested. turnPage refuses it on the last pane
                    // or while a transition is pending, but leavingPage stays set.
                    leavingPage = true;
                    ((BookPager) getParent()).turnPage(true, true, false, false);
                    drawRepeatedBackground(canvas);
                    return;
                }

                // A finished backward turn hands back to the pager only once; clearing isBackTurn
                // and setting leavingPage prevent a repeat.
                if (isFinished && isBackTurn && !leavingPage) {
                    isBackTurn = false;
                    advanceRequested = false;
                    if (pageTimer != null) {
                        if (pageTurnTask != null) {
                            pageTurnTask.target = null;
                        }

                        pageTimer.cancel();
                    }

                    leavingPage = true;
                    ((BookPager) getParent()).turnPage(true, false, false, false);
                    drawRepeatedBackground(canvas);
                    // This path keeps invalidating, unlike the advance path above.
                    invalidate();
                    return;
                }

                // Once drawSuspended is set here, every later onDraw of this view draws nothing.
                if (isLinked && !bookState.animVisible) {
                    // The incoming pane is flagged as cancelled and its animationSkipped is
                    // cleared, so it draws fully from now on.
                    linkedView.isCancelled = true;
                    drawSuspended = true;
                    ((StoryPageView) linkedView).animationSkipped = false;
                    return;
                }

                // While this text is hidden and the next view's renderer has hasAnimation set
                // without autoAnimate, the next view's text is drawn here unadvanced. Otherwise
                // the cancel is cleared and the pager finishes the turn.
                if (isCancelled) {
                    if (!bookState.animVisible && nextView.bookState.hasAnimation && !nextView.bookState.autoAnimate) {
                        nextView.bookState.drawPage(0.0F, canvas, false, true, false);
                    } else {
                        // finishTurn removes the old view and resets this view's transition flags.
                        isCancelled = false;
                        ((BookPager) getParent()).finishTurn();
                    }
                }

                if (ReaderState.showPageNumbers) {
                    // fontCache must already hold an entry; its first font is used.
                    paint.setTypeface(((FontEntry) ReaderState.fontCache.get(0)).typeface);
                    // Text size scales with screen height: 14 px at a height of 320, 28 px at 640.
                    paint.setTextSize(14.0F * BookPager.screenHeight / 320.0F);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                    float textHeight = -fontMetrics.top + fontMetrics.descent;
                    String label = "Pg:" + String.valueOf(currentPage.pageInfo.index) + " Pa:" + String.valueOf(currentPage.index);
                    // The label box is 80/480 of the screen width, so 160 px on a 960 px screen.
                    debugRect.right = BookPager.screenWidth * 80 / 480;
                    paint.getTextBounds("A", 0, 1, textBounds);
                    // Its height is the font height plus 3/320 of the screen height.
                    debugRect.bottom = textHeight + BookPager.screenHeight * 3 / 320.0F;
                    float measureText = paint.measureText(label, 0, label.length());
                    paint.setColor(Color.DKGRAY);
                    canvas.drawRect(debugRect, paint);
                    paint.setColor(Color.parseColor("#F2DE24"));
                    canvas.drawText(label, debugRect.right / 2.0F - measureText / 2.0F, -fontMetrics.top, paint);
                }

                if (ReaderState.isLocked) {
                    paint.setTypeface(((FontEntry) ReaderState.fontCache.get(0)).typeface);
                    // The Paused label is a quarter of the screen height tall.
                    paint.setTextSize(0.25F * BookPager.screenHeight);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // Only the bounds of the first letter are measured, and they centre the word
                    // vertically.
                    paint.getTextBounds("Paused", 0, 1, textBounds);
                    float measureText = paint.measureText("Paused", 0, "Paused".length());
                    paint.setColor(Color.argb(175, 0, 0, 0));
                    // measureText centres the word horizontally.
                    canvas.drawText("Paused", (BookPager.screenWidth - measureText) / 2.0F, (BookPager.screenHeight + Math.abs(textBounds.bottom - textBounds.top)) / 2.0F,
                            paint);
                }

                // Over its first 0.5 s the ring grows from 0 to 5 times its size and fades from
                // 255 to 0. At 0.25 s the scale is 2.5 and alpha is 128. After that it stays
                // invisible until touchHintActive is cleared.
                if (touchHintImage != null && touchHintActive) {
                    // Expanding ring at the spot the hand tapped
                    float scale;
                    if (touchHintTimer < 0.5F) {
                        scale = 5.0F * touchHintTimer / 0.5F;
                        int alpha = 255 - (int) (touchHintTimer / 0.5F * 255.0F);
                        paint.setAlpha(alpha < 0 ? 0 : alpha);
                    } else {
                        scale = 0.0F;
                        paint.setAlpha(0);
                    }

                    canvas.setMatrix(canvasMatrix);
                    hintMatrix.reset();
                    // The ring is scaled about the origin, then moved so the scaled image sits
                    // around the hint point.
                    hintMatrix.preScale(scale, scale);
                    // The ring centres on the tap hint's point when one exists, otherwise on the
                    // word hint's point. Half the image width offsets both axes.
                    if (tapHintPosition != null) {
                        hintMatrix.postTranslate(tapHintPosition.x - touchHintImage.getWidth() * scale / 2.0F, tapHintPosition.y - scale * touchHintImage.getWidth() / 2.0F);
                    } else {
                        hintMatrix.postTranslate(wordHintPosition.x - touchHintImage.getWidth() * scale / 2.0F, wordHintPosition.y - scale * touchHintImage.getWidth() / 2.0F);
                    }

                    canvas.drawBitmap(touchHintImage, hintMatrix, paint);
                    paint.setAlpha(255);
                    canvas.setMatrix(canvasMatrix);
                    // The ring's clock keeps running while touchHintActive is set.
                    touchHintTimer += delta / 1000.0F;
                }

                // The repeated background and the slide are drawn over the page last.
                drawRepeatedBackground(canvas);
                drawSlide(canvas, delta);
                // The listener runs once per drawn frame.
                if (getParent() != null && ((BookPager) getParent()).listener != null) {
                    ((BookPager) getParent()).notifyListener();
                }

                // Invalidating on every drawn frame keeps onDraw running as the animation loop.
                invalidate();
                return;
            }

            // With animationSkipped set, only the renderer's text and the repeated background are
            // drawn.
            long delta = computeDelta();
            // The text draws with the canvas matrix that carries the page offsets, and invalidate
            // keeps this reduced loop running.
            bookState.drawPage(delta, canvas, false, true, false);
            drawRepeatedBackground(canvas);
            invalidate();
        }
    }

    /**
     * Places nothing; this view draws all of its content itself.
     */
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // While idle, sliding or linked, every event is consumed unhandled.
        if (!isIdle && !isSliding && !isLinked) {
            // While a swipe is in progress, every event is swallowed.
            if (dragging) {
                return true;
            }

            // Only the plain ACTION_DOWN and ACTION_UP codes are matched; other actions end
            // consumed below.
            int action = event.getAction();
            // x is shifted by leftMargin into page space; y is used as is.
            float x = event.getX(0) - ReaderState.leftMargin;
            float y = event.getY(0);
            if (action == MotionEvent.ACTION_DOWN && touchEnabled) {
                isTouchDown = true;
                // startTime and touchDownTime both take the press time.
                startTime = System.currentTimeMillis();
                touchDownTime = System.currentTimeMillis();
                // Only a single first pointer records the swipe start, so a second finger cannot
                // move it.
                if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY && event.getPointerCount() == 1 && event.getPointerId(0) == 0) {
                    touchOffset.x = event.getX(0) - ReaderState.leftMargin;
                    touchOffset.y = event.getY(0);
                    touchStartX = touchOffset.x;
                }

                // The bounds are strict, so a press exactly on clipRect's edge does not count.
                if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY && x > clipRect.left && x < clipRect.right && y > clipRect.top && y < clipRect.bottom) {
                    if (BookPager.returnPressedBitmap != null) {
                        // The pressed marker shows only when its image exists.
                        cachedBitmap = BookPager.returnPressedBitmap;
                    }

                    if (locked) {
                        // On a locked view, a press on the marker calls onLeave, which asks for a
                        // forward turn.
                        onLeave();
                    }
                }

                // Until the camera has finished moving, presses are consumed.
                if (!transitionDone) {
                    return true;
                }

                boolean manualTap = ReaderState.wordTaps && BookPager.readMode != ReadMode.READMODE_AUTOPLAY;
                boolean autoPlayTap = ReaderState.wordTaps && BookPager.readMode == ReadMode.READMODE_AUTOPLAY && currentPage.pageInfo.hasFlag;
                // In bookmark mode, a press in the read area restarts a 50 ms TimedTriggerTask.
                // The old timer is cancelled and its task detached first, so only one runs.
                // Autoplay accepts this only on pages with hasFlag.
                if ((manualTap || autoPlayTap) && !locked && bookState.clipRegion.contains((int) x, (int) y)) {
                    if (isReading) {
                        // Running narration is stopped, and input stays disabled until a later tap
                        // path sets it again.
                        bookState.stopPlayback();
                        inputEnabled = false;
                    }

                    if (readAloudTimer != null) {
                        readAloudTimer.cancel();
                        readAloudTask.target = null;
                    }

                    touchReleased = false;
                    autoReadActive = true;
                    readAloudTimer = new Timer();
                    readAloudTask = new TimedTriggerTask(this);
                    readAloudTask.tickStep = 50L;
                    readAloudTask.target = this;
                    readAloudTimer.schedule(readAloudTask, 50L, 50L);
                    invalidate();
                    return true;
                }
            }

            // isTouchDown pairs this release with a press seen above, so a stray ACTION_UP is ignored.
            if (action == MotionEvent.ACTION_UP && isTouchDown) {
                isTouchDown = false;
                touchEnabled = true;
                touchReleased = true;
                // touchDownTime now holds the press length: a press at 1000 ms and release at 1250
                // ms leave 250. handleTap compares this against turnDuration.
                touchDownTime = System.currentTimeMillis() - touchDownTime;
                // Every release returns the marker to its unpressed image.
                cachedBitmap = BookPager.returnBitmap;
                // touchStartX takes the release x.
                touchStartX = x;
                if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY && event.getPointerCount() == 1 && event.getPointerId(0) == 0) {
                    x = event.getX(0) - ReaderState.leftMargin;
                    // dragging is set before handleSwipe, so events that arrive during it are
                    // swallowed.
                    dragging = true;
                    if (!locked) {
                        float dx = x - touchOffset.x;
                        // dx is measured from the press position. An accepted swipe marks every
                        // word tile as having played its sound.
                        if (handleSwipe(dx)) {
                            for (int i = 0; i < activeTiles.size(); i++) {
                                ((AnimatedText) activeTiles.get(i)).soundPlayed = true;
                            }

                            invalidate();
                            return true;
                        }
                    }

                    // A locked view consumes the release.
                    if (locked) {
                        dragging = false;
                        return true;
                    }

                    // A refused swipe clears dragging, and the release goes on as a tap.
                    dragging = false;
                }

                if (linkPage != null) {
                    // Every link hotspot under the finger fires, not only the first; a label takes
                    // precedence over a target.
                    for (int i = 0; i < linkPage.hotspots.size(); i++) {
                        Rect hitRect = ((PaneOverlay) linkPage.hotspots.get(i)).hitRect;
                        if (hitRect != null && x > hitRect.left && x < hitRect.right && y > hitRect.top && y < hitRect.bottom) {
                            if (((PaneOverlay) linkPage.hotspots.get(i)).label != null) {
                                AlertManager.startLookup(((PaneOverlay) linkPage.hotspots.get(i)).label, 7L);
                            } else if (((PaneOverlay) linkPage.hotspots.get(i)).target != null) {
                                AlertManager.openLink(((PaneOverlay) linkPage.hotspots.get(i)).target, 7L);
                            }
                        }
                    }
                }

                // A release inside clipRect stops narration and opens the return-to-menu dialog.
                if (BookPager.readMode != ReadMode.READMODE_AUTOPLAY && x > clipRect.left && x < clipRect.right && y > clipRect.top && y < clipRect.bottom) {
                    isLoaded = true;
                    // isIdle makes this view consume every event unhandled while the dialog is
                    // open, until it is cleared again.
                    isIdle = true;
                    if (isReading) {
                        // toggleBusy is held while narration stops.
                        toggleBusy = true;
                        isReading = false;
                        bookState.stopPlayback();
                        toggleBusy = false;
                    }

                    // Kind 2 plays the button sound.
                    BookPager.playControlSound(2);
                    mainMenuDialog = new AlertDialog.Builder(getContext()).create();
                    mainMenuDialog.setTitle("Return to Main Menu?");
                    mainMenuDialog.setOnCancelListener(new DialogCancelListener(this));
                    mainMenuDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogConfirmListener(this));
                    mainMenuDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogResetListener(this));
                    mainMenuDialog.setIcon(DrawableIds.btn_return);
                    mainMenuDialog.show();
                    // getButton returns the buttons only after show, so their sizes are set
                    // afterwards.
                    mainMenuDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                    mainMenuDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                    inputEnabled = true;
                    return true;
                }

                // Taps before the camera settles, while the text is hidden, or outside
                // 0..screenWidth are consumed without effect.
                if (!transitionDone || !bookState.animVisible) {
                    return true;
                }

                // x was shifted by leftMargin, so a negative x lies left of the page.
                if (x < 0.0F) {
                    return true;
                }

                if (x > BookPager.screenWidth) {
                    return true;
                }

                // preferWordTap decides whether word taps are checked before or after the tap
                // regions.
                if (ReaderState.preferWordTap && handleTap(x, y)) {
                    return true;
                }

                for (int i = 0; i < hitRegions.size(); i++) {
                    ClipInfo clip = (ClipInfo) hitRegions.get(i);
                    Rect bounds = clip.bounds;
                    // The region is found through the clip's regionIndex.
                    PageElement region = (PageElement) currentPage.pageInfo.regions.get(clip.regionIndex);
                    boolean hit;
                    // With an outline, a hit must fall inside both the mapped bounds and the
                    // outline region.
                    if (clip.clipRegion != null) {
                        hit = x > bounds.left && x < bounds.right && y > bounds.top && y < bounds.bottom
                                && clip.clipRegion.contains((int) x, (int) y);
                    } else {
                        hit = x > bounds.left && x < bounds.right && y > bounds.top && y < bounds.bottom;
                    }

                    if (hit) {
                        int finishedCount = 0;
                        updatingTiles = true;
                        // Every live tile gets a holdLimit of 0.1, and is counted as finished
                        // when its prefixed sound has ended.
                        for (int j = 0; j < activeTiles.size(); j++) {
                            if (activeTiles.get(j) != null) {
                                ((AnimatedText) activeTiles.get(j)).holdLimit = 0.1F;
                                String prefix = (String) ReaderState.soundPrefixes.get(ReaderState.selectedIndex);
                                if (SoundManager.isFinished(prefix + ((AnimatedText) activeTiles.get(j)).key)) {
                                    finishedCount++;
                                }
                            }
                        }

                        updatingTiles = false;
                        // New words are refused while more than 3 tiles are all still sounding, or
                        // whenever more than 5 exist. So 4 tiles with 1 finished is allowed, 4
                        // with none finished is not, and 6 never is.
                        if (activeTiles.size() > 3 && finishedCount == 0 || activeTiles.size() > 5) {
                            inputEnabled = true;
                            return true;
                        }

                        // Find the next active region of this group, starting at the group's current one
                        int regionIndex = 0;
                        int step;
                        for (step = 0; step < region.groupSize; step++) {
                            int offset = region.groupCurrent - region.groupFirst + step;
                            // region.groupFirst is the group's first index, groupSize its length
                            // and groupCurrent its current member. The search walks cyclically from
                            // the current member to the first one with a hit area on this pane.
                            // With groupFirst 4, size 3 and groupCurrent 6, it tries 6, then 4, then
                            // 5.
                            regionIndex = region.groupFirst + offset % region.groupSize;
                            if (((PageElement) currentPage.pageInfo.regions.get(regionIndex)).hasHitArea) {
                                break;
                            }
                        }

                        // Skips the rest of the group in the outer loop, whether or not a member
                        // was found.
                        i += region.groupSize - 1;
                        if (step != region.groupSize) {
                            PageElement member = (PageElement) currentPage.pageInfo.regions.get(regionIndex);
                            ClipInfo memberClip = (ClipInfo) hitRegions.get(regionIndex);
                            // Every member's pointer moves to the next member in the cycle, so the
                            // following tap plays the next sound. With groupFirst 4, size 3 and
                            // regionIndex 6, the result is (2 + 1) % 3 = 0, so the pointer becomes
                            // 4.
                            int nextOffset = (regionIndex - member.groupFirst + 1) % member.groupSize;
                            // Every member of the group gets the same pointer.
                            for (int j = member.groupFirst; j < member.groupFirst + member.groupSize; j++) {
                                ((PageElement) currentPage.pageInfo.regions.get(j)).groupCurrent = member.groupFirst + nextOffset;
                            }

                            // While narration plays, no word sound starts here, though a tally
                            // sound still plays.
                            boolean readingAloud = bookState.playing;
                            float duration = 0.0F;
                            PageElement first = (PageElement) currentPage.pageInfo.regions.get(member.groupFirst);
                            // Tally regions need BookPager.tally, because markFound is called
                            // on it without a null check.
                            int tallyCount = first.isTally ? BookPager.tally.markFound(first.tallyKey, currentPage.pageInfo.index) : 0;
                            float soundDelay;
                            // The tally sound plays at once. Unless narration is running, the word
                            // sound is scheduled tallyDelay seconds later on wordTimer, which
                            // replaces the timer of an earlier tap; the task plays it once.
                            if (first.isTally && (ReaderState.isTwoPage || tallyCount > 0)) {
                                SoundManager.playFromStart("tally_gotone", ReaderState.tallyVolume);
                                if (!readingAloud) {
                                    soundDelay = ReaderState.tallyDelay;
                                    // duration is the word sound's length, handed to the tile.
                                    duration = SoundManager.getResourceDuration(member.audioPath);
                                    if (wordTimer != null) {
                                        wordTimer.cancel();
                                    }
                                    wordTimer = new Timer();
                                    wordSoundTask = new SoundPlayTask(this);
                                    wordSoundTask.soundName = member.audioPath;
                                    wordTimer.schedule(wordSoundTask, (int) (1000.0F * ReaderState.tallyDelay), 10000L);
                                } else {
                                    soundDelay = 0.0F;
                                }
                            } else {
                                if (!readingAloud) {
                                    String prefix = (String) ReaderState.soundPrefixes.get(ReaderState.selectedIndex);
                                    // playUnlessPlaying returns the sound's duration, or -1 in the
                                    // case handled next.
                                    duration = SoundManager.playUnlessPlaying(prefix + member.audioPath, ReaderState.wordVolume);
                                    // A -1 from playUnlessPlaying aborts without creating a tile,
                                    // but only when the sound name has more than one character.
                                    if (duration == -1.0F && member.audioPath.length() > 1) {
                                        inputEnabled = true;
                                        return true;
                                    }
                                }

                                soundDelay = 0.0F;
                            }

                            // The tile joins activeTiles before it is set up; onDraw draws it only
                            // after transitionLength.
                            AnimatedText tile = new AnimatedText();
                            activeTiles.add(tile);
                            // soundOffset is tallyDelay for a tally hit while narration is off,
                            // and 0 otherwise.
                            tile.soundOffset = soundDelay;
                            String style = null;
                            if (member.wordOptions != null) {
                                // style reads
                                // "size*100|riseSpeed*10|colorIndex|fadeTime*10|option", with each
                                // number truncated to int. Values 1.25, 0.8, 2, 1.5 and "wow" give
                                // "125|8|2|15|wow".
                                String prefix = String.valueOf((int) (member.textSize * 100.0F)).concat("|")
                                        .concat(String.valueOf((int) (member.riseSpeed * 10.0F))).concat("|")
                                        .concat(String.valueOf(member.colorIndex)).concat("|")
                                        .concat(String.valueOf((int) (member.fadeTime * 10.0F))).concat("|");
                                // split drops trailing empty strings, so "," yields an empty array
                                // and takes the else branch. The randomly picked option must be
                                // non-empty, because substring(0, 1) throws on "".
                                String[] options = member.wordOptions.split(",");
                                if (options.length > 0) {
                                    int pick = new Random().nextInt(options.length);
                                    // A leading underscore is stripped from options longer than
                                    // one character: "_wow" becomes "wow", while "_" alone is
                                    // kept.
                                    if (options[pick].substring(0, 1).equals("_") && options[pick].length() > 1) {
                                        options[pick] = options[pick].substring(1);
                                    }

                                    style = prefix.concat(options[pick]);
                                } else {
                                    style = prefix.concat("");
                                }
                            }

                            // setWord ties the tile to this pane, its region index and its sound.
                            tile.setWord(currentPage, memberClip.regionIndex, member.audioPath, duration, style, member.textSize, member.fillColor, member.strokeColor, readingAloud);
                            isClipping = false;
                            // When the sprite joins a group, the group's selected indexes are
                            // copied into the tile. onDraw then clears that selection when the
                            // tile ends.
                            boolean grouped = bookState.highlightWord(tile, member.occurrence);
                            if (grouped) {
                                for (int j = 0; j < bookState.selectedIndices.size(); j++) {
                                    int index = (Integer) bookState.selectedIndices.get(j);
                                    tile.selection.add(index);
                                }
                            }

                            // The tile starts at the release point.
                            tile.initPosition(pageWidth, pageHeight, bookState.matchX, bookState.matchY, bookState.matchTypeface, x, y, grouped);
                            bookState.pageIndex = 0;
                            lastDrawTime = lastUpdate = System.currentTimeMillis();

                            // Render the word with its outline into the tile's own bitmap
                            int textX = (int) (tile.textWidth * (tile.padRatio / 2.0F));
                            // textX pads the text inward: with textWidth 200 and padRatio 0.2 it
                            // starts 20 px in. The baseline leaves room for the descent and the
                            // stroke below it.
                            int baseline = (int) tile.textHeight - (int) tile.descent - (int) tile.strokeWidth;
                            tile.strokePaint.setTypeface(tile.typeface);
                            tile.strokePaint.setTextAlign(Paint.Align.LEFT);
                            tile.strokePaint.setTextScaleX(tile.scale);
                            tile.strokePaint.setTextSize(tile.fontSize);
                            float scaledHeight = ReaderState.wordScale * tile.textHeight;
                            // The baseline moves down by half the extra height. With wordScale 1.5
                            // and textHeight 40, the bitmap is 60 px tall and the text sits 10 px
                            // lower.
                            int textY = (int) (baseline + (ReaderState.wordScale - 1.0F) * tile.textHeight / 2.0F);
                            // textHeight is replaced only after textY has used the old value.
                            tile.textHeight = scaledHeight;
                            // createBitmap throws on a zero width or height, so the word must
                            // measure at least 1 px in each direction.
                            tile.bitmap = Bitmap.createBitmap((int) tile.textWidth, (int) tile.textHeight,
                                    Bitmap.Config.ARGB_8888);
                            Canvas textCanvas = new Canvas(tile.bitmap);
                            tile.strokePaint.setStrokeWidth(tile.strokeWidth);
                            tile.strokePaint.setColor(tile.strokeColor);
                            tile.strokePaint.setAlpha((int) (220.0F * tile.alpha));
                            tile.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            // The outline is drawn first at 220/255 of the tile alpha, and the
                            // fill goes on top at the full tile alpha.
                            textCanvas.drawText(tile.text, textX + tile.strokeWidth, textY, tile.strokePaint);
                            tile.strokePaint.setColor(tile.fillColor);
                            tile.strokePaint.setAlpha((int) (255.0F * tile.alpha));
                            tile.strokePaint.setStyle(Paint.Style.FILL);
                            // The fill is drawn at the same spot, over the outline.
                            textCanvas.drawText(tile.text, textX + tile.strokeWidth, textY, tile.strokePaint);
                            tile.noBitmap = false;
                            invalidate();
                            // The first word tile starts the tap hint's fade-out and records the
                            // hint as shown.
                            if (tapHintImage != null && !tapHintDone && !currentPage.tapHintDone) {
                                tapHintDone = true;
                                ReaderState.tapHintShown = true;
                                fadeElapsed = 0.0F;
                                tapHintElapsed = 0.0F;
                            }

                            inputEnabled = true;
                            return true;
                        }
                    }
                }

                // With preferWordTap off, word taps are tried only when no tap region was hit.
                if (!ReaderState.preferWordTap && handleTap(x, y)) {
                    return true;
                }

                // An unhandled release restores the normal marker and returns false.
                cachedBitmap = BookPager.returnBitmap;
                return false;
            }

            // Other actions, and a press not handled above, are consumed.
            return true;
        }

        return true;
    }
}
