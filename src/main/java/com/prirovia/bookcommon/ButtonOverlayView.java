/*
 * Draws and drives the book's title menu: a startup image that holds and then fades while zooming,
 * followed by animated buttons whose keyframes come from the CurveKeyframe passed to start. start
 * builds one PageAnimator per title button, sets baseTime and totalDuration and, with key
 * navigation, the focus lists. onDraw works only while ReaderState.isReady is false; it advances
 * playTime by each frame's delta, poses and draws every button, and sets ready once every button
 * counts as done. Touches and activateFocusedButton act only when ready and no idle, slide, flip,
 * fade or subbook crossfade is under way; they start a read mode, open a resume dialog, show
 * another page or layer, or switch subbook. State is shared through static fields of ReaderState
 * and BookPager, and onTurnDone nulls this view's resources, so nothing may call into it
 * afterwards.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public final class ButtonOverlayView extends PageTurnLayout {
	/**
	 * Milliseconds added in onDraw once the startup phase is over. When it passes 5000 plus
	 * ReaderState.fadeDuration, BookPager.onIdleTimeout runs on every later frame, because this
	 * class never resets the counter.
	 */
	long idleTime;

	/**
	 * Every PageAnimator built by start, in title-data order minus skipped promo buttons. onDraw
	 * paints in this order, and touch handling scans it backwards so the button painted last is
	 * hit first.
	 */
	List buttons;
	ArrayList mainButtons;
	/**
	 * The same buttons as mainButtons, ordered by bounds.top from largest to smallest. moveFocus
	 * steps through this list, so focus travels from the lowest button on screen upward.
	 */
	ArrayList buttonsByTop;

	/**
	 * When true, the startup image is skipped, every tween is forced to its end state, flashing
	 * buttons are hidden and the end-of-timeline alert step is not triggered. It is set from
	 * start's argument or by markFinished.
	 */
	boolean finished;
	/**
	 * Loaded in start and recycled as soon as the startup phase ends or the view is released.
	 */
	Bitmap startupBitmap;

	/**
	 * The resume or auto-play dialog currently built. setupPages and onTurnDone drop it.
	 */
	public AlertDialog resumeDialog;
	/**
	 * The button holding key focus. It is always an entry of mainButtons and is set active so it
	 * draws highlighted.
	 */
	PageAnimator focusedButton;
	
	/**
	 * Milliseconds spent in the startup phase of onDraw. It is compared with
	 * ReaderState.startupHoldMs and startupFadeMs.
	 */
	int fadeTime;
	/**
	 * Millisecond offset added to every button's startTime. It comes from the title sound or from
	 * titleDurationSeconds.
	 */
	long baseTime;
	/**
	 * Largest button end time in milliseconds, never less than baseTime. Once playTime passes it,
	 * onDraw runs the alert step.
	 */
	long totalDuration;
	/**
	 * Milliseconds of button timeline played. It starts at 0 in start and grows by delta after
	 * each drawn frame.
	 */
	long playTime;
	/**
	 * Set once a frame counts every button as done. Touch and key activation are ignored until
	 * then.
	 */
	boolean ready;
	
	/**
	 * These two flags make the title script and the resume of paused sounds happen at most once
	 * per start.
	 */
	boolean soundsResumed;
	boolean titleScriptPlayed;
	
	DecelerateInterpolator decelerator;
	
	/**
	 * Title layout passed to start. It supplies the button states, the snow settings and the end
	 * values used for the size cutoff.
	 */
	CurveKeyframe titleData;
	/**
	 * Position of the focused button inside buttonsByTop, used only while moving focus.
	 */
	int focusIndex;
	/**
	 * Makes BookPager.onReady run only once. It is set in advance when start receives a finished
	 * state.
	 */
	boolean parentNotified;

	boolean unusedFlag;
	boolean unusedFlag2;
	/**
	 * Subbook that was selected before the last subbook tap. Its title fades out during the
	 * crossfade.
	 */
	int previousSubbook;
	/**
	 * Seconds into the subbook title crossfade, reset to 0 when a new subbook is tapped.
	 */
	float transitionProgress;
	/**
	 * True while the subbook title crossfade runs. It blocks input and changes which subbook
	 * titles are drawn.
	 */
	boolean subbookSwitching;
	boolean openingBook;

	/**
	 * Scratch matrices and rects reused on every frame instead of being allocated per draw.
	 */
	Matrix startupMatrix;
	Rect screenRect;
	PointF drawOffset;
	Matrix buttonMatrix;
	float[] matrixValues;
	Matrix drawMatrix;
	Matrix scaleMatrix;
	Matrix spareMatrix;
	Rect highlightRect;
	
	/**
	 * Offset added to the red, green and blue channels by the dim filter, on the 0..255 scale.
	 */
	float dimOffset;
	ColorMatrix dimColorMatrix;
	ColorMatrixColorFilter dimColorFilter;
	/**
	 * Identity matrix. Its filter is set back on the shared paint after each dimmed draw so later
	 * draws are unchanged.
	 */
	ColorMatrix normalColorMatrix;
	ColorMatrixColorFilter normalColorFilter;
	
	/**
	 * Only allocates and resets state here. Buttons and timing come from start, which must run
	 * before the first frame.
	 */
	public ButtonOverlayView(Context context) {
		super(context);
		
		buttons = new ArrayList();
		fadeTime = 0;
		soundsResumed = false;
		titleScriptPlayed = false;
		mainButtons = new ArrayList();
		buttonsByTop = new ArrayList();
		decelerator = new DecelerateInterpolator();
		unusedFlag = false;
		unusedFlag2 = false;
		previousSubbook = 0;
		transitionProgress = 0.0f;
		subbookSwitching = false;
		parentNotified = false;
		openingBook = false;
		startupMatrix = new Matrix();
		screenRect = new Rect();
		drawOffset = new PointF();
		buttonMatrix = new Matrix();
		matrixValues = new float[9];
		drawMatrix = new Matrix();
		scaleMatrix = new Matrix();
		spareMatrix = new Matrix();
		// Copies screenRect while it is still empty. onDraw fills in both rects before using them.
		highlightRect = new Rect(screenRect);
		// Marks the reader as initialized in shared static state as soon as this view exists.
		ReaderState.isInitialized = true;
		appContext = context;

		paint = new Paint();

		isTouchDown = false;
		pageGap = 0.0f;
		
		touchOffset = new PointF(0.0f, 0.0f);
		pageMatrix = new Matrix();

		// With an offset of -100 on a channel, 180 becomes 80, and any value of 100 or less clamps
		// to 0, while alpha stays as it is.
		dimOffset = -100.0f;
		dimColorMatrix = new ColorMatrix();		
		dimColorMatrix.set(new float[] 
		{
				1, 0, 0, 0, dimOffset,
				0, 1, 0, 0, dimOffset,
				0, 0, 1, 0, dimOffset,
				0, 0, 0, 1, 0
		});
		
		normalColorMatrix = new ColorMatrix();		
		normalColorMatrix.set(new float[] 
		{
				1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0
		});
		
		dimColorFilter = new ColorMatrixColorFilter(dimColorMatrix);
		normalColorFilter = new ColorMatrixColorFilter(normalColorMatrix);

		// Without this, the framework could skip onDraw for this view, and nothing here would be
		// painted.
		setWillNotDraw(false);
	}

	/**
	 * Builds the key-navigation lists from the buttons that start created and picks the initial
	 * focus. It only takes buttons whose action is read to me, read it myself, auto play, info,
	 * sing along or sing to me, so the lists stay empty when there are none.
	 */
	private void initButtons() {
		for (int i = 0; i < buttons.size(); i++) {
			if (((PageAnimator) buttons.get(i)).buttonAction == ButtonAction.BUTTONACTION_READTOME ||
				((PageAnimator) buttons.get(i)).buttonAction == ButtonAction.BUTTONACTION_READITMYSELF ||
				((PageAnimator) buttons.get(i)).buttonAction == ButtonAction.BUTTONACTION_AUTOPLAY ||
				((PageAnimator) buttons.get(i)).buttonAction == ButtonAction.BUTTONACTION_INFO ||
				((PageAnimator) buttons.get(i)).buttonAction == ButtonAction.BUTTONACTION_SINGALONG ||
				((PageAnimator) buttons.get(i)).buttonAction == ButtonAction.BUTTONACTION_SINGTOME) {
				mainButtons.add((PageAnimator) buttons.get(i));
				buttonsByTop.add((PageAnimator) buttons.get(i));
			}
		}
		
		// mainButtons moves entries with smaller bounds.left toward the front.
		// focusedButtonIndex indexes into this order.
		for (int i = 0; i < mainButtons.size(); i++) {
			Rect lhs = ((PageAnimator) mainButtons.get(i)).bounds;
			for (int j = i + 1; j < mainButtons.size(); j++) {
				// Selection-style pass: any later entry with a smaller left is swapped into slot i
				// and becomes the new value to beat, so slot i ends with the smallest left of the
				// rest.
				if (((PageAnimator) mainButtons.get(j)).bounds.left < lhs.left) {
					PageAnimator tmp = (PageAnimator)mainButtons.get(i);
					mainButtons.set(i, (PageAnimator) mainButtons.get(j));
					mainButtons.set(j, tmp);
					lhs = ((PageAnimator) mainButtons.get(i)).bounds;
				}
			}
		}
	   
		// Same pass, but a larger top wins. Example: tops 100, 300 and 200 end up ordered 300,
		// 200, 100.
		for(int i = 0; i < buttonsByTop.size(); i++) {
			Rect lhs = ((PageAnimator) buttonsByTop.get(i)).bounds;
			for(int j = i + 1; j < buttonsByTop.size(); j++) {
				if (((PageAnimator) buttonsByTop.get(j)).bounds.top > lhs.top) {
					PageAnimator tmp = (PageAnimator)buttonsByTop.get(i);
					buttonsByTop.set(i,  (PageAnimator) buttonsByTop.get(j));
					buttonsByTop.set(j,  tmp);
					lhs = ((PageAnimator) buttonsByTop.get(i)).bounds;
				}
			}
		}
		
		// A focusedButtonIndex of -1 means no focus has been saved, so focus goes to the first
		// read-to-me button from the left. If there is none, focusedButton keeps its previous
		// value.
		if (ReaderState.focusedButtonIndex == -1) {
			for(int i = 0; i < mainButtons.size(); i++) {
				if (((PageAnimator) mainButtons.get(i)).buttonAction == ButtonAction.BUTTONACTION_READTOME) {
					focusedButton = (PageAnimator)mainButtons.get(i);
					focusedButton.setActive(true);
					break;
				}
			}
		} else {
			// The saved index must lie within mainButtons. moveFocus wrote it against this same
			// left-to-right ordering.
			focusedButton = (PageAnimator)mainButtons.get(ReaderState.focusedButtonIndex);
			focusedButton.setActive(true);
		}
	}

	/**
	 * cancel runs the dialog's cancel listener, which is DialogCancelReset when the dialog was
	 * built here, and dismiss then removes it from the screen. Clearing the field lets a new
	 * dialog be built on the next activation.
	 */
	@Override
	public final void setupPages() {
		if (resumeDialog != null) {
			resumeDialog.cancel();
			resumeDialog.dismiss();
			resumeDialog = null;
		}
	}

	/**
	 * Builds the animated buttons from the title data and prepares the timeline; it must run
	 * before drawing and before any touch or key input.
	 */
	public final void start(CurveKeyframe titleData, boolean finishedState) {
		BitmapLoader loader = new BitmapLoader();
		// Reads finished before it is overwritten below, so a view marked finished beforehand
		// never loads the startup image.
		if (finished == false) {
			startupBitmap = loader.loadWithOptions(ReaderState.appContext, "images/ombook_startup.png", true, false);
		}
		
		this.titleData = titleData;
		// The finished state is also published as ReaderState.pageFlipped for other parts of the
		// reader.
		finished = finishedState;
		ReaderState.pageFlipped = finishedState;
		if (finished == true) {
			parentNotified = true;
		}
		
		// Only an unfinished title plays its title sound and sets baseTime from it. A finished
		// title reuses whatever baseTime already holds.
		if (finished == false) {
			SoundManager.playSoundOfType(ReaderState.titleKey, ReaderState.titleVolume, ReaderState.columnCount);
			// A titleDurationSeconds of -1 means the title sound's duration is used. Otherwise it
			// is converted to ms: 2.5 becomes 2500. A finished book leaves baseTime unchanged.
			if (ReaderState.titleDurationSeconds == -1.0f) {
				baseTime = SoundManager.getCurrentDuration();
			} else {
				baseTime = (long) (ReaderState.titleDurationSeconds * 1000.0f);
			}
		}
		
		// Each button below can only extend totalDuration beyond baseTime.
		totalDuration = baseTime;
		
		for (int i = 0; i < titleData.buttons.size(); i++) {
			// Promo buttons are left out entirely while animating or under the listed locale
			// codes, so they never enter buttons or the focus lists.
			if ((ReaderState.isAnimating || ReaderState.localeCode.equals("05") || ReaderState.localeCode.equals("10") || ReaderState.localeCode.equals("11")) 
				&& ((AnimationState) titleData.buttons.get(i)).action == ButtonAction.BUTTONACTION_PROMO) {
				continue;
			}
			
			// The animator is added before its bitmap is loaded, so its own slot is the last one.
			// The sharing scan below stops before size-1 for that reason.
			PageAnimator btn = new PageAnimator();
			buttons.add(btn);
			
			AnimationState state = (AnimationState) titleData.buttons.get(i);
			btn.button = state;
			btn.setTransform(titleData.designSize, state.motion.topRight, state.bounds);
			
			// With a frame delay of 16 ms, each image first tries a variant with _sm inserted
			// before the extension, for example images/a.png becomes images/a_sm.png, and falls
			// back to the full name when that leaves the bitmap null. This branch does no bitmap
			// sharing and no subbook filtering.
			if (ReaderState.frameDelayMs == 16) {
				if (state.image != null && !state.image.equals("images/")) {
					String[] parts = state.image.split("\\.");
					if (parts.length > 0) {
						String resourceName = String.valueOf(parts[0]) + "_sm." + parts[1];
						btn.loadFromAssets(getContext(), resourceName, state.size.x, state.size.y, false);
						if (btn.normalBitmap == null) {
							btn.loadFromAssets(getContext(), state.image, state.size.x, state.size.y, false);
						}
					}
				}
				
				if (state.highlightImage.equals("") == false) {
					String[] parts = state.highlightImage.split("\\.");
					if (parts.length > 0) {
						String resourceName = String.valueOf(parts[0]) + "_sm." + parts[1];
						btn.loadFromAssets(getContext(), resourceName, state.size.x, state.size.y, true);
						if (btn.activeBitmap == null) {
							btn.loadFromAssets(getContext(), state.highlightImage, state.size.x, state.size.y, true);
						}
					}
				}
			} else {
				// count ends at buttons.size()-1 only when no earlier button uses the same image,
				// so the load conditions below mean that nothing was shared. A shared bitmap gets
				// its scale from this button's own bounds: bounds 200 wide over a 100-pixel bitmap
				// give scaleFactor.x 2.
				int count;
				if (state.image != null && !state.image.equals("images/")) {
					// Reuse an already loaded bitmap with the same image name
					for (count = 0; count < buttons.size() - 1; count++) {
						String name = ((PageAnimator) buttons.get(count)).button.image;
						if (name != null && name.equals(state.image)) {
							btn.normalBitmap = ((PageAnimator) buttons.get(count)).normalBitmap;
							btn.width = ((PageAnimator) buttons.get(count)).width;
							btn.height = ((PageAnimator) buttons.get(count)).height;
							btn.scaleFactor.x = (float)(btn.bounds.right - btn.bounds.left)/btn.width;
							btn.scaleFactor.y = (float)(btn.bounds.bottom - btn.bounds.top)/btn.height;
							break;
						} 
					}
					
					// A subbook title image is loaded only for the selected subbook, shared or
					// not. Other subbook titles stay without a bitmap until a tap loads them.
					if (ReaderState.isPaused == true) {
						if (count == buttons.size() - 1 && state.action != ButtonAction.BUTTONACTION_SUBBOOKTITLE) {
							btn.loadBitmap(getContext(), state.image, false);
						}
						if (state.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE && ReaderState.selectedIndex == state.subbook)	{
							btn.loadBitmap(getContext(), state.image, false);
						}
					} else {
						if (count == buttons.size() - 1 && state.action != ButtonAction.BUTTONACTION_SUBBOOKTITLE) {
							btn.loadFromAssets(getContext(), state.image, state.size.x, state.size.y, false);
						}
						if (state.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE && ReaderState.selectedIndex == state.subbook) {
							btn.loadFromAssets(getContext(), state.image, state.size.x, state.size.y, false);
						}
					}
				}
				
				// A highlight image is loaded whenever a name is given, using the same loader
				// choice as the normal image.
				if (ReaderState.isPaused == true) {
					if (state.highlightImage.equals("") == false) {
						btn.loadBitmap(getContext(), state.highlightImage, true);
					}
					
				} else if (state.highlightImage.equals("") == false) {
					btn.loadFromAssets(getContext(), state.highlightImage, state.size.x, state.size.y, true);
				}
				
				// When the title opens already finished, the selected subbook's title starts
				// highlighted.
				if (finished == true && state.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE && ReaderState.selectedIndex == state.subbook) {
					btn.highlighted = true;
				}
			}
			
			// The interpolator built here is used by onDraw's tween. With Easing.NONE none is made
			// and the button sits at its end state from the first frame.
			if (state.easing != Easing.NONE) {
				if (state.easing == Easing.LINEAR){
					state.interpolator = new LinearInterpolator();
				} else if (state.easing == Easing.EASE_IN) {
					state.interpolator = new AccelerateInterpolator();
				} else if (state.easing == Easing.EASE_IN_OUT) {
					state.interpolator = new AccelerateDecelerateInterpolator();
				} else if (state.easing == Easing.EASE_OUT) {
					state.interpolator = new DecelerateInterpolator();
				}
			}
			
			// Sway settings. The AccelerateDecelerateInterpolator is stored on the animator,
			// separate from the tween's interpolator.
			if (state.swingAngle != 0.0f) {
				btn.swingAngle = state.swingAngle;
				btn.swingPeriod = state.swingPeriod;
				btn.interpolator = new AccelerateDecelerateInterpolator();
			}
			
			// Oscillation bounds and period for interpolateOscillation, which takes over the alpha
			// once the tween has ended.
			if (state.oscillates == true) {
				btn.minValue = state.oscillationMin;
				btn.maxValue = state.oscillationMax;
				btn.period = state.oscillationPeriod;
			}
			
			// Alpha pulse settings, read by onDraw in seconds and paint alpha units.
			if (state.alphaPulses == true) {
				btn.alphaPulsePeriod = state.alphaPulsePeriod;
				btn.alphaPulseTo = state.alphaPulseTo;
				btn.alphaPulseFrom = state.alphaPulseFrom;
			}
			
			// Scale pulse from a fixed base of 1.0 up to pulseScale and back, used only after a
			// tween has ended.
			if (state.pulses == true) {
				btn.pulsePeakScale = state.pulseScale;
				btn.pulseBaseScale = 1.0f;
				btn.pulsePeriod = state.pulsePeriod;
			}
			
			// A spinPeriod of 0 or less disables spinning, because onDraw checks for a positive
			// period.
			if (state.spinPeriod > 0.0f) {
				btn.spinPeriod = state.spinPeriod;
				btn.spinReversed = state.spinReversed;
			}
			
			// Fresh lists are made per button, so clamping an alpha here leaves the title data's
			// own list untouched.
			if (state.alphaValues != null) {
				btn.alphaValues = new ArrayList();
				btn.alphaTimes = new ArrayList();
				btn.alphaDurations = new ArrayList();
				btn.alphaSteps = new ArrayList();
				
				for (int j = 0; j < state.alphaValues.size(); j++) {
					btn.alphaValues.add((Float) state.alphaValues.get(j));
					// Keyframe alphas are clamped to 1. alphaTimes, alphaDurations and alphaSteps need at
					// least as many entries as alphaValues.
					if (((Float) btn.alphaValues.get(btn.alphaValues.size() - 1)).floatValue() > 1.0f) {
						btn.alphaValues.set(btn.alphaValues.size() - 1, Float.valueOf(1.0f));
					}
					btn.alphaTimes.add((Float) state.alphaTimes.get(j));
					btn.alphaDurations.add((Float) state.alphaDurations.get(j));
					btn.alphaSteps.add((Integer) state.alphaSteps.get(j));
				}
			}
			
			// flashing starts true and is cleared in onDraw when the flash alpha drops below zero,
			// after which the button is no longer drawn.
			if (state.flashes == true) {
				btn.flashes = true;
				btn.flashing = true;
				btn.flashMaxAlpha = state.flashMaxAlpha;
				btn.flashSound = state.flashSound;
				btn.flashDelay = state.flashDelay;
			}
			
			// Chooses the elliptical hit test for both touch down and touch up.
			btn.ovalHit = state.ovalHit;
			
			// totalDuration is the latest button end time. Example: baseTime 3000, startTime 1.5
			// and duration 2 give 6500.
			long endTime = baseTime + (long)(state.startTime * 1000.0f + state.duration * 1000.0f);
			if (endTime > totalDuration) {
				totalDuration = endTime;
			}
			
			// Builds a closed oval centred on the origin, orbitSize.x wide and orbitSize.y high,
			// traced counter-clockwise. pointAlongPath later returns an offset on it that onDraw
			// adds to the button position.
			if (state.orbitSize != null) {
				PointF size = state.orbitSize;
				float orbitPeriod = state.orbitPeriod;
				RectF ovalBounds = new RectF();
				btn.forwardPath = new Path();
				btn.forwardMeasure = new PathMeasure();
				ovalBounds.left = (-size.x)/2.0f;
				ovalBounds.right = (size.x)/2.0f;
				ovalBounds.top = (-size.y)/2.0f;
				ovalBounds.bottom = (size.y)/2.0f;
				btn.forwardPath.addOval(ovalBounds, Path.Direction.CCW);
				btn.forwardMeasure.setPath(btn.forwardPath, true);
				btn.pathLength = btn.forwardMeasure.getLength();
				// orbitPeriod is stored as the speed factor, and originX is half the oval width.
				btn.speedFactor = orbitPeriod;
				btn.originX = size.x / 2.0f;
			}
			
			// Builds a loop from the start point through the control point to the end point and
			// back again. onDraw walks only the first half of its length, so the tween follows
			// just the outbound curve.
			if (state.curveControl != null) {
				Quad quad = state.motion;
				PointF arrivalPoint = quad.topLeft;
				PointF controlPoint = state.curveControl;
				PointF departurePoint = quad.topRight;
				btn.backPath = new Path();
				btn.backMeasure = new PathMeasure();
				btn.backPath.moveTo(arrivalPoint.x, arrivalPoint.y);
				btn.backPath.quadTo(controlPoint.x, controlPoint.y, departurePoint.x, departurePoint.y);
				btn.backPath.quadTo(controlPoint.x, controlPoint.y, arrivalPoint.x, arrivalPoint.y);
				btn.backMeasure.setPath(btn.backPath, true);
				btn.backPathLength = btn.backMeasure.getLength();
			}
			
			// buttonAction is what initButtons, deselectAll and the promo checks read;
			// button.action is what touch dispatch reads. Both hold the same value here.
			btn.buttonAction = state.action;
			
			// While dragging, the selected subbook's button starts active with subBookActive
			// cleared.
			if (ReaderState.isDragging && btn.button.subbook == ReaderState.selectedIndex) {
				btn.setActive(true);
				btn.subBookActive = false;
			}
		}
		
		// Resets frame timing so the first delta measures from now rather than from an earlier
		// run.
		lastUpdate = System.currentTimeMillis();
		lastDrawTime = lastUpdate;
		
		playTime = 0;
		// Snow exists only if BookPager.createSnowflakes returns a field. Buttons flagged hasSnow
		// draw nothing without it.
		if (titleData.hasSnow == true) {
			snowField = BookPager.createSnowflakes();
			if (snowField != null) {
				snowField.setup(titleData.snow);
			}
		}
		
		// Re-enables input. Activations set isIdle, and this class clears it only here.
		isIdle = false;
		
		// The focus lists exist only when hasKeyNavigation is set. Otherwise mainButtons stays
		// empty and nothing is dimmed or focused.
		if (ReaderState.hasKeyNavigation == true) {
			initButtons();
		}
	}

	/**
	 * Moves key focus one step through buttonsByTop, wrapping at both ends. focusedButton must
	 * already be set and belong to that list.
	 */
	public final void moveFocus(boolean backward) {
		focusedButton.setActive(false);
		// If the focused button is not found, focusIndex keeps its value from the last call.
		for (int i = 0; i < buttonsByTop.size(); i++) {
			if (buttonsByTop.get(i) == focusedButton) {
				focusIndex = i;
				break;
			}
		}
		
		// Example with four buttons: focusIndex 3 moving forward becomes 4 and wraps to 0, and 0
		// moving backward becomes -1 and wraps to 3.
		if (backward) {
			focusIndex--;
		} else {
			focusIndex++;
		}
		
		// Wrap around at both ends
		if (focusIndex > buttonsByTop.size() - 1) {
			focusIndex = 0;
		}
		if (focusIndex < 0) {
			focusIndex = buttonsByTop.size() - 1;
		}
		
		focusedButton = (PageAnimator) buttonsByTop.get(focusIndex);
		focusedButton.setActive(true);
		// Saves the position in left-to-right order so that initButtons can restore this focus on
		// the next start.
		for (int i = 0; i < mainButtons.size(); i++) {
			if (mainButtons.get(i) == focusedButton) {
				ReaderState.focusedButtonIndex = i;
				break;
			}
		}
	}

	/**
	 * Replays the title script with no other state change.
	 */
	@Override
	public final void resetState() {
		SoundManager.playScript(ReaderState.titleSound);
	}

	/**
	 * Key-press counterpart of a touch release, under the same guard as onTouchEvent.
	 * focusedButton comes from mainButtons, so only info, sing along, sing to me and the three
	 * read modes arrive here.
	 */
	public final void activateFocusedButton() {
		if (isIdle == false && isSliding == false && isFlipping == false && ready == true
			&& isFading == false && subbookSwitching == false) {
			PageAnimator focused = this.focusedButton;
			// Info stops sound and switches to the info page with an alpha transition, blocking
			// further input.
			if (focused.button.action == ButtonAction.BUTTONACTION_INFO) {
				isIdle = true;
				BookPager.playControlSound(2);
				SoundManager.stopPlaying();
				((BookPager)getParent()).showPage(PageType.PAGETYPE_INFO, TransitionType.TRANSITION_ALPHA);
			} else if (focused.button.action != ButtonAction.BUTTONACTION_SINGALONG && focused.button.action != ButtonAction.BUTTONACTION_SINGTOME) {
				isIdle = true;
				// While animating, read to me and read it myself open the book at once with no
				// dialog. Auto play falls through to the dialog.
				if (ReaderState.isAnimating) {
					if (focused.button.action == ButtonAction.BUTTONACTION_READTOME) {
						BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READTOME;
						SoundManager.stopPlaying();
						((BookPager)getParent()).openBook(true, false);
						return;
					}
					if (focused.button.action == ButtonAction.BUTTONACTION_READITMYSELF) {
						BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READMYSELF;
						SoundManager.stopPlaying();
						((BookPager)getParent()).openBook(true, false);
						return;
					}
				}
				
				// The button's own sound plays if it has one, otherwise control sound 2.
				if (focused.button.sound != null) {
					SoundManager.playUnlessPlaying(focused.button.sound, 1.0f);
				} else {
					BookPager.playControlSound(2);
				}
				
				resumeDialog = new AlertDialog.Builder(getContext()).create();
				// Cancelling the dialog, by Back or by setupPages, runs DialogCancelReset.
				resumeDialog.setOnCancelListener(new DialogCancelReset(this));
				if (focused.button.action == ButtonAction.BUTTONACTION_READTOME) {
					resumeDialog.setTitle("Would you like to resume where you left off?");
					BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READTOME;
				} else if (focused.button.action == ButtonAction.BUTTONACTION_READITMYSELF) {
					resumeDialog.setTitle("Would you like to resume where you left off?");
					BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READMYSELF;
				} else {
					BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_AUTOPLAY;
					resumeDialog.setTitle("Auto play is self-running.");
					resumeDialog.setMessage("Use the Back button to quit.");
					// Auto play with no saved position shows only OK and CANCEL and returns.
					// CANCEL uses ReadModeResetOnClickAlt, while the touch path uses
					// ReadModeResetOnClick.
					if (((BookPager)getParent()).resumeState.pageIndex <= 0 && ((BookPager)getParent()).resumeState.paneIndex <= 0) {
						resumeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new ReloadAndDismiss(this));
						resumeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new ReadModeResetOnClickAlt(this));
						resumeDialog.setIcon(0);
						resumeDialog.show();
						// AlertDialog only has its buttons after show(), so text sizes are set
						// afterwards.
						resumeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
						resumeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
						return;
					}
				}
				
				// A page index and a pane index both at or below 0 mean there is nothing to
				// resume, so the book opens directly without showing the dialog.
				if (((BookPager)getParent()).resumeState.pageIndex <= 0 && ((BookPager)getParent()).resumeState.paneIndex <= 0) {
					SoundManager.stopPlaying();
					((BookPager)getParent()).openBook(true, false);
				} else {
					// RESUME is offered only when not animating. The neutral button reads OK while
					// animating and START OVER otherwise, and StopAndDismiss handles both.
					if (ReaderState.isAnimating == false) {
						resumeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "RESUME", new SyncAndDismissAll(this));
					}
					resumeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new ClearFlagOnClick(this));
					String label = ReaderState.isAnimating ? "OK" : "START OVER";
					resumeDialog.setButton(DialogInterface.BUTTON_NEUTRAL, label, new StopAndDismiss(this));
					resumeDialog.setIcon(0);
					resumeDialog.show();
					resumeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
					resumeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
					resumeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
				}
			} else {
				((BookPager)getParent()).showLayer(focused.button.layer);
			}
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Everything below runs only while ReaderState.isReady is false. Each pass ends in
		// invalidate, which keeps frames coming.
		if (ReaderState.isReady == false) {
			paint.setFilterBitmap(true);
			// delta is used as milliseconds below: it is added to playTime, fadeTime and idleTime
			// and divided by 1000 for the second-based timers.
			long delta = computeDelta();
			applyPageMatrix(canvas);
			clipTurnPage(canvas);
			drawFlip(canvas, delta);
			advanceFade(delta);
			// setConcat(flipMatrix, m) applies m first and flipMatrix second. The same composition
			// is built for every draw matrix below.
			startupMatrix.set(tempMatrix);
			startupMatrix.setConcat(flipMatrix, startupMatrix);
			canvas.setMatrix(startupMatrix);
			// The white fill covers the page plus both margins, starting at -leftMargin. Example:
			// leftMargin 40, pageWidth 1000 and rightMargin 40 give left -40 and right 1000.
			screenRect.top = 0;
			screenRect.bottom = BookPager.screenHeight;
			screenRect.left = -ReaderState.leftMargin;
			screenRect.right = screenRect.left + ReaderState.pageWidth + ReaderState.rightMargin;
			paint.setColor(Color.WHITE);
			paint.setAlpha(255);
			canvas.drawRect(screenRect, paint);
			
			// The fade ends at startupHoldMs + startupFadeMs milliseconds of accumulated
			// fadeTime.
			if (finished == true || (startupBitmap == null || fadeTime >= ReaderState.startupHoldMs + ReaderState.startupFadeMs)) {
				// While audio is muted the flag stays false, so the title script plays on the
				// first frame after unmuting.
				if (finished == false && ReaderState.isAudioMuted == false && titleScriptPlayed == false) {
					titleScriptPlayed = true;
					SoundManager.playScript(ReaderState.titleSound);
				}
				
				if (finished == false && soundsResumed == false) {
					soundsResumed = true;
					SoundManager.resumePaused();
				}
				
				// Both alphas stay 0 unless a subbook crossfade is running. They are read only for
				// subbook title buttons.
				int fadeOutAlpha = 0;
				int fadeInAlpha = 0;
				
				if (subbookSwitching == true) {
					// Crossfade between subbook titles. The new title fades in over
					// subbookFadeInSeconds and the old one fades out over subbookFadeOutSeconds.
					// Example: subbookFadeInSeconds 0.5 and progress 0.25 give fadeInAlpha 127.
					fadeInAlpha = (int)((transitionProgress/ReaderState.subbookFadeInSeconds) * 255);
					if (fadeInAlpha > 255) {
						fadeInAlpha = 255;
					}
					
					fadeOutAlpha = 255 - (int)((transitionProgress/ReaderState.subbookFadeOutSeconds) * 255);
					if (fadeOutAlpha < 0) {
						fadeOutAlpha = 0;
					}
					
					// The switch ends once the new title is fully shown and the old one fully
					// gone. Every subbook title other than the selected one then has its bitmap
					// recycled, which frees the previous subbook's image.
					if (fadeInAlpha == 255 && fadeOutAlpha == 0) {
						subbookSwitching = false;
						
						for (int j = 0; j < this.buttons.size(); j++) {
							if (((PageAnimator) this.buttons.get(j)).button.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE && 
								((PageAnimator) this.buttons.get(j)).button.subbook != ReaderState.selectedIndex) {
									PageAnimator bookButton = ((PageAnimator) this.buttons.get(j));
									if (bookButton.normalBitmap != null) {
										bookButton.normalBitmap.recycle();
										bookButton.normalBitmap = null;
									}
							}
						}
					}
					
					// While fadeInAlpha is still 0, progress moves by a fixed 0.03 s instead of
					// delta. With subbookFadeInSeconds 0.5 that single step gives a fadeInAlpha of
					// 15.
					if (fadeInAlpha == 0) {
						transitionProgress += 0.03;
					} else {
						transitionProgress += (float)delta/1000.0f;
					}
				}
				
				// 1,000,000 ms puts every tween that ends within that time at its final pose on
				// this frame.
				if (finished == true) {
					playTime = 1000000;
				}
				
				if (startupBitmap != null) {
					startupBitmap.recycle();
					startupBitmap = null;
				}
				
				// Counts buttons that are skipped, static or at the end of their tween in this
				// frame. ready is set only when the count equals buttons.size().
				int doneCount = 0;
				
				for(int i = 0; i < buttons.size(); i++) {
					PageAnimator animator = (PageAnimator) buttons.get(i);
					AnimationState buttonState = animator.button;
					
					// During a switch, subbook titles other than the new and the previous one are
					// skipped and not counted as done.
					if (subbookSwitching == true) {
						if (buttonState.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE && buttonState.subbook != ReaderState.selectedIndex && buttonState.subbook != previousSubbook) {
							continue;
						}
					} else if (buttonState.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE && buttonState.subbook != ReaderState.selectedIndex) {
						doneCount++;
						continue;
					}
					
					// A button with no bitmap draws nothing unless it carries the snow field.
					if (animator.getCurrentBitmap() == null && buttonState.hasSnow == false) {
						doneCount++;
						continue;
					}
					
					// A flashing button is hidden for good once its flash has ended, and always
					// when the title is finished.
					if (animator.flashes == true && (animator.flashing == false || finished == true)) {
						doneCount++;
						continue;
					}
					
					// Under the listed locale code, promo buttons are hidden but still counted as
					// done.
					if (ReaderState.localeCode.equals("08") && animator.buttonAction == ButtonAction.BUTTONACTION_PROMO) {
						doneCount++;
						continue;
					}
					
					Quad buttonQuad = buttonState.motion;
					buttonMatrix.reset();
					
					float visibleY;
					float visibleX;
					float rotation;
					float scaleX;
					float scaleY;
					
					boolean doSway;
					float pulseScale = 1.0f;
					// The tween has three phases: before tweenStart the button holds its start
					// pose, during the tween it blends toward the end, and afterward it holds the
					// end pose with the looping effects.
					if (buttonState.easing != Easing.NONE) {
						// Button timelines are offset by baseTime. When titleDurationSeconds is -1,
						// baseTime is the title sound's duration, so tweens wait for the title
						// sound. Example: baseTime 2000, startTime 1 gives a start of 3000; with
						// duration 0.5, playTime 3250 gives tween 0.5.
						long tweenStart = (int)(buttonState.startTime * 1000.0f) + baseTime;
						if (playTime <= tweenStart) {
							// Quad layout as used here: topLeft/topRight are the start/end
							// positions, bottomLeft/bottomRight the start/end x and y scales, and
							// rotation/scale the start/end angles.
							scaleX = buttonQuad.bottomLeft.x;
							scaleY = buttonQuad.bottomLeft.y;
							visibleX = buttonQuad.topLeft.x;
							visibleY = buttonQuad.topLeft.y;
							rotation = buttonQuad.rotation;
							paint.setAlpha(buttonState.startAlpha);
							doSway = false;
						} else if (playTime <= tweenStart + (buttonState.duration * 1000.0f)) {
							float tween = (float)(playTime - tweenStart) / (buttonState.duration * 1000.0f);
							if (tween > 1.0f) {
								tween = 1.0f;
							}
							
							// A button in this phase counts as done only on the frame where the
							// tween reaches exactly 1.
							if (tween == 1.0f) {
								doneCount++;
							}
							
							float eased = buttonState.interpolator.getInterpolation(tween);
							
							// Half the loop length times the eased value walks only the outbound
							// curve, ending at the end point when eased is 1.
							if (buttonState.curveControl != null) {
								float length = animator.backPathLength * eased * 0.5f;
								float[] coords = new float[2];
								float[] tangents = new float[2];
								animator.backMeasure.getPosTan(length, coords, tangents);
								visibleX = coords[0];
								visibleY = coords[1];
							} else {
								visibleX = buttonQuad.topLeft.x + (buttonQuad.topRight.x - buttonQuad.topLeft.x) * eased;
								visibleY = buttonQuad.topLeft.y + (buttonQuad.topRight.y - buttonQuad.topLeft.y) * eased;
							}
							
							scaleX = buttonQuad.bottomLeft.x + (buttonQuad.bottomRight.x - buttonQuad.bottomLeft.x) * eased;
							scaleY = buttonQuad.bottomLeft.y + (buttonQuad.bottomRight.y - buttonQuad.bottomLeft.y) * eased;
							rotation = buttonQuad.rotation + (buttonQuad.scale - buttonQuad.rotation) * eased;
							// Example: startAlpha 0, endAlpha 255 and eased 0.5 give alpha 127.
							int alpha = (int)(buttonState.startAlpha + ((buttonState.endAlpha - buttonState.startAlpha) * eased));
							paint.setAlpha(alpha);
							doSway = false;
						} else {
							scaleX = buttonQuad.bottomRight.x;
							scaleY = buttonQuad.bottomRight.y;
							visibleX = buttonQuad.topRight.x;
							visibleY = buttonQuad.topRight.y;
							rotation = buttonQuad.scale;
							paint.setAlpha(buttonState.endAlpha);
							
							if (buttonState.oscillates == true) {
								paint.setAlpha(animator.interpolateOscillation(delta));
							}
							
							// The orbit offset moves the button around its end position.
							if (buttonState.orbitSize != null) {
								PointF origin = animator.pointAlongPath(delta);
								visibleX += origin.x;
								visibleY += origin.y;
							}
							
							// pulseTime counts seconds up while growing and down while shrinking.
							if (buttonState.pulses == true) {
								if (animator.pulseGrowing == true) {
									animator.pulseTime += (float)delta / 1000.0f;
								} else {
									animator.pulseTime -= (float)delta / 1000.0f;
								}
								
								// pulseTime ping-pongs between 0 and pulsePeriod seconds, reflecting
								// any overshoot. Example: pulsePeriod 1.0 and pulseTime 1.1 give 0.9,
								// counting down.
								float visibility = animator.pulseTime / animator.pulsePeriod;
								if (visibility > 1.0f) {
									visibility = 1.0f;
									animator.pulseTime = animator.pulsePeriod - (animator.pulseTime - animator.pulsePeriod);
									animator.pulseGrowing = false;
								}
								
								if (visibility < 0.0f) {
									visibility = 0.0f;
									animator.pulseTime = -animator.pulseTime;
									animator.pulseGrowing = true;
								}
								
								// The pulse scale runs from pulseBaseScale (1.0) to pulsePeakScale.
								// Example: pulsePeakScale 1.2 at visibility 0.5 gives 1.1.
								pulseScale = animator.pulseBaseScale + (visibility * (animator.pulsePeakScale - animator.pulseBaseScale));
							}
							
							if (buttonState.alphaValues != null) {
								paint.setAlpha(animator.computeAlpha(delta));
							}
							
							// Every button past its tween counts as done on every frame, so ready
							// can be reached.
							doneCount++;
							
							// Sway runs only after the tween ends, never during it.
							if (buttonState.swingAngle != 0.0f) {
								doSway = true;
							} else {
								doSway = false;
							}
							
							if (buttonState.soundNames != null) {
								// soundElapsedMs accumulates milliseconds. Every soundInterval seconds the next
								// sound in soundNames plays at volume soundVolume, wrapping back to the
								// first sound.
								if (buttonState.soundElapsedMs >= buttonState.soundInterval * 1000.0f) {
									SoundManager.playUnlessPlaying((String)buttonState.soundNames.get(buttonState.soundIndex), buttonState.soundVolume);
									buttonState.soundElapsedMs = 0;
									buttonState.soundIndex++;
									
									if (buttonState.soundIndex == buttonState.soundNames.size()) {
										buttonState.soundIndex = 0;
									}
								} else {
									buttonState.soundElapsedMs += (int)delta;
								}
							}
						}
					} else {
						// Without easing, the button shows its end pose from the first frame with
						// the same looping effects, except the scale pulse: pulseScale stays 1.
						scaleX = buttonQuad.bottomRight.x;
						scaleY = buttonQuad.bottomRight.y;
						visibleX = buttonQuad.topRight.x;
						visibleY = buttonQuad.topRight.y;
						rotation = buttonQuad.scale;
						paint.setAlpha(buttonState.endAlpha);
						
						if (buttonState.oscillates == true) {
							paint.setAlpha(animator.interpolateOscillation(delta));
						}
						
						if (buttonState.alphaValues != null) {
							paint.setAlpha(animator.computeAlpha(delta));
						}
						
						if (buttonState.orbitSize != null){
							PointF origin = animator.pointAlongPath(delta);
							visibleX += origin.x;
							visibleY += origin.y;
						}
						
						doneCount += 1;
						
						if (buttonState.swingAngle != 0.0f) {
							doSway = true;
						} else {
							doSway = false;
						}
						
						if (buttonState.soundNames != null){
							if (buttonState.soundElapsedMs >= buttonState.soundInterval * 1000.0f) {
								SoundManager.playUnlessPlaying((String)buttonState.soundNames.get(buttonState.soundIndex), buttonState.soundVolume);
								buttonState.soundElapsedMs = 0;
								buttonState.soundIndex++;
								
								if (buttonState.soundIndex == buttonState.soundNames.size()) {
									buttonState.soundIndex = 0;
								}
							} else {
								buttonState.soundElapsedMs += (int)delta;
							}
						}
					}
					
					if (doSway == true) {
						long adjustedDelta;
						// startTime of -1 marks the first effect frame. Sway then starts from half
						// the period with no time added, which gives a rotation offset of 0: -A +
						// 2A * 0.5 = 0. The marker is shared with spin, so only the first of the
						// two skips its delta.
						if (animator.startTime == -1) {
							animator.startTime = 0;
							adjustedDelta = 0;
							animator.swingTime = animator.swingPeriod/2.0f;
						} else {
							adjustedDelta = delta;
						}
						
						// Backward swinging subtracts the delta. The time is clamped to
						// 0..swingPeriod, and reaching either end flips the direction for the next
						// frame.
						if (animator.swingForward == false) {
							adjustedDelta = -adjustedDelta;
						}
						
						animator.swingTime += (float)adjustedDelta/1000.0f;
						if (animator.swingTime < 0.0f) {
							animator.swingTime = 0.0f;
						}
						
						if (animator.swingTime > animator.swingPeriod) {
							animator.swingTime = animator.swingPeriod;
						}
						animator.interpolator.getInterpolation(animator.swingTime/animator.swingPeriod);
						
						if (animator.swingTime >= animator.swingPeriod) {
							animator.swingTime = animator.swingPeriod;
							animator.swingForward = !animator.swingForward;
						}
						
						if (animator.swingTime <= 0.0f) {
							animator.swingTime = 0.0f;
							animator.swingForward = !animator.swingForward;
						}
						
						// swingTime runs 0..swingPeriod and maps rotation linearly from -swingAngle to
						// +swingAngle. Example: swingAngle 10, swingPeriod 2 and swingTime 0.5 add -5
						// degrees.
						rotation = -animator.swingAngle + 2.0f * animator.swingAngle * animator.swingTime / animator.swingPeriod + rotation;
					}
					
					// Spin adds to any tween or sway rotation. Only one period is subtracted per
					// frame, and the progress clamp keeps the angle within 0..360 even after a
					// larger overshoot.
					if (animator.spinPeriod > 0.0f) {
						long adjustedDelta;
						if (animator.startTime == -1) {
							adjustedDelta = 0;
							animator.startTime = 0;
						} else {
							adjustedDelta = delta;
						}
						
						// spinTime wraps every spinPeriod seconds, adding one full turn per
						// cycle. spinReversed reverses the direction. Example: spinPeriod 4 and
						// spinTime 1 add 90 degrees.
						animator.spinTime += (float)adjustedDelta/1000.0f;
						if (animator.spinTime > animator.spinPeriod) {
							animator.spinTime -= animator.spinPeriod;
						}
						
						float progress = animator.spinTime/animator.spinPeriod;
						if (progress > 1.0f) {
							progress = 1.0f;
						}
						
						if (progress < 0.0f) {
							progress = 0.0f;
						}
						
						if (animator.spinReversed == true) {
							rotation += (1.0f - progress) * 360.0f;
						} else {
							rotation += progress * 360.0f;
						}
					}
					
					// Buttons whose origin lies past the right or bottom page edge are skipped.
					// Such skips happen after the done count and do not affect ready.
					if (animator.getCurrentBitmap() != null) {
						if (visibleX > pageWidth || visibleY > pageHeight) {
							continue;
						}
						
						// Also skipped when the scaled bitmap lies entirely left of or above the
						// page. Example: width 100, scaleX 0.5 and visibleX -60 give -10, so it is
						// skipped. This test uses the scale before scaleFactor is applied.
						if (animator.getCurrentBitmap().getWidth() * scaleX + visibleX < 0.0f || animator.getCurrentBitmap().getHeight() * scaleY + visibleY < 0.0f) {
							continue;
						}
						
						// The keyframe scale is multiplied by the factor that fits the bitmap to
						// the button bounds.
						scaleX *= animator.scaleFactor.x;
						scaleY *= animator.scaleFactor.y;
						// Scaling about the page centre and then translating by (scale-1) times
						// that centre cancels the pivot, so the bitmap's top left lands exactly at
						// (visibleX, visibleY) for any scale.
						buttonMatrix.preScale(scaleX, scaleY, pageWidth / 2, pageHeight / 2);
						buttonMatrix.postTranslate(visibleX + (scaleX - 1) * pageWidth / 2, visibleY + (scaleY - 1) * pageHeight / 2);
						// matrixValues[2] and [5] are the translation terms, that is, the bitmap's
						// top left, which the rotation pivots below build on.
						buttonMatrix.getValues(matrixValues);
						
						// Any rotation below 0.1 degrees, negative sway angles included, becomes
						// 0.1 for bitmaps narrower than half the page.
						if (rotation < 0.1f && animator.getCurrentBitmap().getWidth() < pageWidth/2.0f) {
							rotation = 0.1f;
						}
						
						// A sway with a pivot rotates about that fixed point. Otherwise rotation
						// is about the centre of the scaled bitmap.
						if (doSway == true && buttonState.swingPivot != null) {
							buttonMatrix.postRotate(rotation, buttonState.swingPivot.x, buttonState.swingPivot.y);
						} else {
							buttonMatrix.postRotate(rotation, matrixValues[2] + animator.getCurrentBitmap().getWidth() * scaleX / 2, matrixValues[5] + animator.getCurrentBitmap().getHeight() * scaleY / 2);
						}
						
						// Flash time advances every frame, including during the delay, but alpha
						// and angle change only after flashDelay.
						if (animator.flashing == true && finished == false) {
							if (animator.flashTime > animator.flashDelay) {
								animator.flashStarted = true;
								// alphaFactor rises to flashDuration/2 seconds after flashDelay and then
								// falls back. Alpha is a triangle peaking at flashMaxAlpha. Example:
								// flashDuration 2 gives 127 at 0.5 s and at 1.5 s. Once it turns
								// negative, flashing is cleared and the button stops drawing.
								float alphaFactor = animator.flashTime - animator.flashDelay;
								if (alphaFactor > animator.flashDuration/2.0f) {
									alphaFactor = animator.flashDuration - alphaFactor;
								}
								
								animator.flashAlpha = (int)((alphaFactor/(animator.flashDuration/2.0f)) * animator.flashMaxAlpha);
								if (animator.flashAlpha > animator.flashMaxAlpha) {
									animator.flashAlpha = animator.flashMaxAlpha;
								}
								
								if (animator.flashAlpha < 0) {
									animator.flashAlpha = 0;
									animator.flashing = false;
								}
								
								// The spin angle grows with elapsed flash time at flashSpinSpeed
								// and is applied as an extra rotation about the bitmap centre.
								animator.flashAngle = animator.flashSpinSpeed * (animator.flashTime - animator.flashDelay);
							}
							
							animator.flashTime += ((float)delta/1000.0f);
							rotation = animator.flashAngle;
							buttonMatrix.postRotate(rotation, matrixValues[2] + animator.getCurrentBitmap().getWidth() * scaleX / 2, matrixValues[5] + animator.getCurrentBitmap().getHeight() * scaleY / 2);
							// The flashSound plays once. flashSoundPlayed records that it has played, and
							// it is held back while a slide is in progress.
							if (buttonState.flashSoundPlayed == false && animator.flashStarted == true) {
								if (isSliding == false) {
									SoundManager.playUnlessPlaying(animator.flashSound, 1.0f);
									buttonState.flashSoundPlayed = true;
								}
							}
						}
						
						// The pulse scale is applied last, about the bitmap centre, so the button
						// grows and shrinks in place.
						if (buttonState.pulses == true) {
							buttonMatrix.postScale(pulseScale, pulseScale, matrixValues[2] + animator.getCurrentBitmap().getWidth() * scaleX / 2, matrixValues[5] + animator.getCurrentBitmap().getHeight() * scaleY / 2);
						}
					}
					
					// A snow button draws the whole snow field in page coordinates without its own
					// matrix, using the current alpha, and then restores that alpha.
					if (buttonState.hasSnow == true) {
						if (titleData.hasSnow && snowField != null) {
							int alpha = paint.getAlpha();
							drawMatrix.set(tempMatrix);
							drawMatrix.setConcat(flipMatrix, drawMatrix);
							canvas.setMatrix(drawMatrix);
							// The snow simulation advances by the frame delta in seconds, once for
							// each snow button drawn.
							snowField.update((float)delta / 1000.0f);
							
							for(int j = 0; j < snowField.flakeCount; j++) {
								Snowflake flake = (Snowflake) snowField.flakes.get(j);
								canvas.drawBitmap((Bitmap) snowField.bitmaps.get(flake.bitmapIndex), flake.x, flake.y, paint);
							}
							paint.setAlpha(alpha);
						}
					} else {
						// Progress is taken before the time moves, so the alpha shown lags one
						// frame. Direction flips once the time passes either end.
						if (buttonState.alphaPulses == true) {
							// Alpha ping-pongs between alphaPulseFrom and alphaPulseTo over alphaPulsePeriod
							// seconds. Example: alphaPulseFrom 100, alphaPulseTo 255 and progress 0.5
							// give 177.
							float progress = animator.alphaPulseTime / animator.alphaPulsePeriod;
							if (progress > 1.0f) {
								progress = 1.0f;
								animator.alphaPulseTime = animator.alphaPulsePeriod;
								animator.alphaPulseRising = false;
							}
							
							if (progress < 0.0f) {
								progress = 0.0f;
								animator.alphaPulseTime = 0.0f;
								animator.alphaPulseRising = true;
							}
							
							if (animator.alphaPulseRising == true) {
								animator.alphaPulseTime += (float)delta/1000.0f;
							} else {
								animator.alphaPulseTime -= (float)delta/1000.0f;
							}
							
							int alpha = animator.alphaPulseFrom + (int)(progress * (animator.alphaPulseTo - animator.alphaPulseFrom));
							paint.setAlpha(alpha);
						}
						
						// Buttons scaled below 0.03 on either axis are hidden, as are those whose
						// bitmap height times scaleX plus width times scaleY is at most four times
						// the sum of titleData.end. Example: a 100x50 bitmap at scale 1 gives 150,
						// which is drawn when end is (10, 20), since the limit is 120.
						if (scaleX < 0.03 || scaleY < 0.03 || (animator.normalBitmap != null) && (scaleX * animator.normalBitmap.getHeight() + scaleY * animator.normalBitmap.getWidth() <= 4.0f * (titleData.end.x + titleData.end.y))) {
							continue;
						}
						
						// Flash alpha and the crossfade alphas override every alpha chosen above.
						if (animator.flashes == true && finished == false) {
							paint.setAlpha(animator.flashAlpha);
						}
						
						if (subbookSwitching == true && buttonState.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE) {
							if (buttonState.subbook == ReaderState.selectedIndex) {
								paint.setAlpha(fadeInAlpha);
							}
							if (buttonState.subbook == previousSubbook) {
								paint.setAlpha(fadeOutAlpha);
							}
						}
						
						int alpha = paint.getAlpha();
						// The draw matrix applies the button matrix first, then tempMatrix, then
						// flipMatrix.
						drawMatrix.set(tempMatrix);
						drawMatrix.preConcat(buttonMatrix);
						drawMatrix.setConcat(flipMatrix, drawMatrix);
						canvas.setMatrix(drawMatrix);
						boolean isDimmed = false;
						
						// A button counts as highlighted when it is focused or pressed, so only it
						// draws at full brightness among the main buttons.
						if (ReaderState.hasKeyNavigation == true) {
							for(int j = 0; j < mainButtons.size(); j++) {
								if (animator == (PageAnimator) mainButtons.get(j) && animator.highlighted == false) {
									// Main menu buttons that are not highlighted are drawn dimmed.
									paint.setColorFilter(dimColorFilter);
									isDimmed = true;
								} 
							}
						}
						
						// drawOffset is not changed in this class, so positioning comes entirely
						// from the canvas matrix.
						animator.drawOn(canvas, drawOffset.x, drawOffset.y, paint);
						// The shared paint's alpha and colour filter are restored after each
						// button so the next button starts clean.
						paint.setAlpha(alpha);
						
						if (isDimmed == true) {
							paint.setColorFilter(normalColorFilter);
						}
					}
				}
				
				// playTime grows after the buttons are posed, so the first frame poses them at
				// playTime 0.
				playTime += delta;
				if (doneCount == buttons.size()) {
					ready = true;
				}
				
				// Later drawing uses the page matrix without any button transform, at full alpha.
				paint.setAlpha(255);
				drawMatrix.set(tempMatrix);
				drawMatrix.setConcat(flipMatrix, drawMatrix);
				canvas.setMatrix(drawMatrix);
				// For the focused button, the highlight rect is its bounds grown by 2 pixels on
				// each side and kept at least 4 pixels inside the display. Example: top 3 grows to
				// 1 and is clamped to 4.
				if (ReaderState.hasKeyNavigation == true && ready == true) {
					for(int j = 0; j < mainButtons.size(); j++) {
						PageAnimator mainButton = (PageAnimator) mainButtons.get(j);
						if (mainButton == focusedButton && mainButton.highlighted == true) {
							Rect hotspotRect = mainButton.bounds;
							highlightRect.top = hotspotRect.top;
							highlightRect.bottom = hotspotRect.bottom;
							highlightRect.left = hotspotRect.left;
							highlightRect.right = hotspotRect.right;
							highlightRect.top -= 2;
							highlightRect.bottom += 2;
							highlightRect.left -= 2;
							highlightRect.right += 2;
							if (highlightRect.top < 4) {
								highlightRect.top = 4;
							}
							
							if (highlightRect.bottom > ReaderState.displayHeight - 4) {
								highlightRect.bottom = ReaderState.displayHeight - 4;
							}
							
							if (highlightRect.left < 4) {
								highlightRect.left = 4;
							}
							
							if (highlightRect.right > BookPager.screenWidth - 4) {
								highlightRect.right = BookPager.screenWidth - 4;
							}
							
							canvas.setMatrix(drawMatrix);
							paint.setColor(Color.BLACK);
							paint.setStrokeWidth(3.0f);
						}
					}
				}
				
				// The banner is drawn in page coordinates only when both the banner alert and its
				// bitmap exist, and the paint's alpha is left as it was.
				if (ReaderState.isNewsHidden == false) {
					int alpha = paint.getAlpha();
					if (BookPager.bannerAlert != null && BookPager.bannerBitmap != null) {
						canvas.drawBitmap(BookPager.bannerBitmap, BookPager.bannerBounds.left, BookPager.bannerBounds.top, paint);
					}
					
					paint.setAlpha(alpha);
				}
				
				// Once the timeline passes totalDuration for an unfinished title, or 1 s passes
				// after a chapter mark, an open thumbnails dialog is closed, or else a pending
				// alert is opened. Each flag is cleared, so this happens once per flag.
				if (!ReaderState.localeCode.equals("08") && ((playTime > totalDuration && finished == false) || (playTime > 1000 && ReaderState.isChapterMarked == true))) {
					if (ReaderState.isThumbsVisible == true) {
						BookPager.alertManager.closeDialog();
						ReaderState.isThumbsVisible = false;
					} else if (ReaderState.isAlertPending == true && ReaderState.isNewsHidden == false) {
						BookPager.alertManager.navigate(null, true, null);
						ReaderState.isAlertPending = false;
					}
					ReaderState.isChapterMarked = false;
				}
				
				// The inherited background and slide drawing run after the buttons, using the same
				// delta.
				drawRepeatedBackground(canvas);
				drawSlide(canvas, delta);
				
				if (isFinished == true) {
					isFinished = false;
				}
				
				if (idleTime > 5000L + ReaderState.fadeDuration) {
					BookPager.onIdleTimeout();
				} else {
					idleTime += delta;
				}
				
				// Black overlay over the screen rect set at the top of the frame. Its alpha falls
				// as alphaFactor rises: 0 gives 255 and 0.75 gives 63.
				canvas.setMatrix(drawMatrix);
				paint.setColor(Color.BLACK);
				paint.setAlpha((int)(255.0f - alphaFactor * 255.0f));
				canvas.drawRect(screenRect, paint);
				
				// The parent is told once, on the first frame that reaches this phase.
				if (parentNotified == false && getParent() != null) {
					((BookPager)getParent()).onReady();
					parentNotified = true;
				}
				
				invalidate();
			} else {
				// Before startupHoldMs only the startup image shows. After it, buttons are drawn
				// in their initial state beneath the fading image.
				if (fadeTime > ReaderState.startupHoldMs) {
					// In the startup phase each button is drawn in its start pose, taken from
					// topLeft, bottomLeft and rotation, with no timeline running. Flashing buttons
					// and, under the listed locale code, promo buttons are left out.
					for(int i = 0; i < buttons.size(); i++) {
						PageAnimator animator = (PageAnimator) buttons.get(i);
						AnimationState state = animator.button;
						if (animator.getCurrentBitmap() != null || state.hasSnow == true) {
							if (animator.flashes == true) {
								continue;
							}
							
							if (ReaderState.localeCode.equals("08")) {
								if (animator.buttonAction == ButtonAction.BUTTONACTION_PROMO) {
									continue;
								}
							}
							
							Quad quad = state.motion;
							// The start alpha is set before the checks below so it is also the
							// alpha saved and restored around the draw.
							paint.setAlpha(state.startAlpha);
							buttonMatrix.reset();
							// Here scaleFactor is folded in before culling, and culling uses
							// screen size rather than page size.
							float scaleX = quad.bottomLeft.x * animator.scaleFactor.x;
							float scaleY = quad.bottomLeft.y * animator.scaleFactor.y;
							float visibleX = quad.topLeft.x;
							float visibleY = quad.topLeft.y;
							float rotation = quad.rotation;
							
							if (animator.getCurrentBitmap() != null) {
								if (visibleX > BookPager.screenWidth || visibleY > BookPager.screenHeight) {
									continue;
								}
								
								if (animator.getCurrentBitmap().getWidth() * scaleX + visibleX < 0.0f || animator.getCurrentBitmap().getHeight() * scaleY + visibleY < 0.0f) {
									continue;
								}
								
								// Same pivot-cancelling placement as the main phase, with rotation
								// about the scaled bitmap's centre.
								buttonMatrix.preScale(scaleX, scaleY, pageWidth / 2, pageHeight / 2);
								buttonMatrix.postTranslate(visibleX + (scaleX - 1) * pageWidth / 2, visibleY + (scaleY - 1) * pageHeight / 2);
								buttonMatrix.getValues(matrixValues);
								buttonMatrix.postRotate(rotation, matrixValues[2] + animator.getCurrentBitmap().getWidth() * scaleX / 2, matrixValues[5] + animator.getCurrentBitmap().getHeight() * scaleY / 2);
							}
							
							// The same size cutoff as in the main phase hides buttons that are
							// tiny or have zero scale.
							if (scaleX < 0.03 || scaleY < 0.03 || (animator.normalBitmap != null) && (scaleX * animator.normalBitmap.getHeight() + scaleY * animator.normalBitmap.getWidth() <= 4.0f * (titleData.end.x + titleData.end.y))) {
								continue;
							}
							
							drawMatrix.set(tempMatrix);
							drawMatrix.preConcat(buttonMatrix);
							drawMatrix.setConcat(flipMatrix, drawMatrix);
							canvas.setMatrix(drawMatrix);
							int alpha = paint.getAlpha();
							// Alpha-pulsing buttons are drawn fully transparent during the startup
							// phase.
							if (state.alphaPulses == true) {
								paint.setAlpha(0);
							}
							
							boolean isDimmed = false;
							
							if (ReaderState.hasKeyNavigation == true) {
								for(int j = 0; j < mainButtons.size(); j++) {
									if (animator == (PageAnimator) mainButtons.get(j) && animator.highlighted == false) {
										paint.setColorFilter(dimColorFilter);
										isDimmed = true;
									} 
								}
							}
							
							animator.drawOn(canvas, drawOffset.x, drawOffset.y, paint);
							paint.setAlpha(alpha);
							
							if (isDimmed == true) {
								paint.setColorFilter(normalColorFilter);
							}
						}
					}
					
					// The startup image is drawn with tempMatrix alone, without the flip matrix
					// used for buttons.
					canvas.setMatrix(tempMatrix);
					// Fade progress is stretched with a decelerate curve and then drives both
					// alpha and zoom. Example: hold 1000 ms, fade 500 ms and fadeTime 1250 give
					// 0.5, which curves to 0.75, for alpha 63 and zoom 1.4125 about the page
					// centre.
					float interpolation = (float)(fadeTime - ReaderState.startupHoldMs) / ReaderState.startupFadeMs;
					interpolation = decelerator.getInterpolation(interpolation);
					float alpha = 255.0f * (1.0f - interpolation);
					
					if (alpha < 0.0f) {
						alpha = 0.0f;
					}
					
					paint.setAlpha((int)alpha);
					// At the end of the fade the image has zoomed to 1.55 times its size.
					interpolation *= 0.55f;
					float zoomFactor = 1.0f + interpolation;
					scaleMatrix.reset();
					drawMatrix.set(tempMatrix);
					scaleMatrix.setScale(zoomFactor, zoomFactor, pageWidth / 2, pageHeight / 2);
					drawMatrix.preConcat(scaleMatrix);
					canvas.setMatrix(drawMatrix);
				}
				
				// When fadeTime has not reached startupHoldMs, paint alpha is still 255 from the
				// white fill, so the image is fully opaque.
				canvas.drawBitmap(startupBitmap, 0.0f, 0.0f, paint);
				drawRepeatedBackground(canvas);
				// fadeTime is an int, so delta is truncated when it is added.
				fadeTime = (int) (fadeTime + delta);
				invalidate();
			}
		}
	}
	
	/**
	 * Every event is reported as handled, whether or not anything acted on it. Events are ignored
	 * while idle, sliding, flipping, fading, crossfading or before ready.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (isIdle == false && (isSliding == false && (isFlipping == false && ready == true))
			&& (isFading == false && subbookSwitching == false)) {
			int evType  = event.getAction();
			float evY;
			float evX;
			int i;
			boolean isInside;
			// Touch x is shifted by leftMargin into page coordinates, matching button bounds and
			// banner rects.
			if (evType == MotionEvent.ACTION_DOWN) {
				evX = event.getX(0) - ReaderState.leftMargin;
				evY = event.getY(0);
				
				// isTouchDown is set on any accepted press, even one that misses every button, so
				// the release below still runs and deselects.
				isTouchDown = true;
				startTime = System.currentTimeMillis();
				touchOffset.x = event.getX(0) - ReaderState.leftMargin;
				touchOffset.y = event.getY(0);

				// Scans from the last drawn button, so the one painted on top wins an overlap.
				for(i = buttons.size() - 1; i >= 0; i--) {
					PageAnimator hitButton = (PageAnimator) buttons.get(i);
					Rect rect = hitButton.bounds;
					isInside = false;
					
					// Elliptical hit test inside the button bounds
					if (hitButton.ovalHit == true) {
						// Distance from the centre is divided by the half-sizes, and a sum of
						// squares below 1 is a hit. Example: bounds 0..200 by 0..100 and touch
						// (150, 50) give 0.25, a hit, while (190, 90) gives 1.45, a miss.
						float halfX = (float)(rect.right - rect.left)/2.0f;
						float halfY = (float)(rect.bottom - rect.top)/2.0f;
						hitButton.touchPoint.x = (float)(rect.right + rect.left)/2.0f;
						float normX = (evX - hitButton.touchPoint.x)/halfX;
						hitButton.touchPoint.y = (float)(rect.bottom + rect.top)/2.0f;
						float normY = (evY - hitButton.touchPoint.y)/halfY;
						
						if (normX*normX + normY*normY - 1.0f < 0.0f) {
							isInside = true;
						}
					} else if (evX > (rect.left) && (evX < (rect.right) && (evY > (rect.top) && evY < (rect.bottom)))) {
						isInside = true;
					}
					
					// Stops at the first hit and consumes the event. The ACTION_UP branch only
					// acts on highlighted buttons.
					if (isInside && hitButton.button.action != ButtonAction.BUTTONACTION_NONE && hitButton.button.action != ButtonAction.BUTTONACTION_SUBBOOKTITLE) {
						boolean subbookHit = false;
						
						// Tapping a subbook button deactivates every button first, so only the
						// tapped subbook stays active. For other actions no button is deactivated.
						for (int j = 0; j < buttons.size(); j++) {
							if (hitButton.button.action == ButtonAction.BUTTONACTION_SUBBOOK) {
								((PageAnimator)buttons.get(j)).setActive(false);
								subbookHit = true;
							}
						}
						
						((PageAnimator)buttons.get(i)).setActive(true);
						// During a crossfade the tap only highlights. Breaking out skips the
						// release branch for this event and returns true.
						if (subbookSwitching == true) {
							break;
						}
						
						// The saved resume page and pane for the newly selected subbook are read
						// from the BookData preferences, for example SUBBOOK_RESUME_PAGE_2 for
						// index 2, with -1 when nothing is saved.
						if (subbookHit == true) {
							hitButton.subBookActive = true;
							previousSubbook = ReaderState.selectedIndex;
							ReaderState.selectedIndex = hitButton.button.subbook;
							SharedPreferences preferences = getContext().getSharedPreferences("BookData", Context.MODE_PRIVATE);
							String pageKey = String.format("SUBBOOK_RESUME_PAGE_%d", ReaderState.selectedIndex);
							((BookPager)getParent()).resumeState.pageIndex = preferences.getInt(pageKey, -1);
							String subpageKey = String.format("SUBBOOK_RESUME_SUBPAGE_%d", ReaderState.selectedIndex);
							((BookPager)getParent()).resumeState.paneIndex = preferences.getInt(subpageKey, -1);
							
							if (hitButton.button.sound != null) {
								SoundManager.playUnlessPlaying(hitButton.button.sound, ReaderState.subbookSoundVolume);
							}
							
							// Tapping the subbook that is already selected only plays its sound.
							// Nothing is reloaded and no crossfade starts.
							if (previousSubbook == ReaderState.selectedIndex) {
								return true;
							}

							// Only the new subbook's title bitmap is loaded here. The crossfade in
							// onDraw recycles the other titles when it finishes.
							for (int j = 0; j < buttons.size(); j++) {
								if (((PageAnimator) buttons.get(j)).button.action == ButtonAction.BUTTONACTION_SUBBOOKTITLE && ((PageAnimator) buttons.get(j)).button.subbook == ReaderState.selectedIndex) {
									AnimationState btnState = ((PageAnimator) buttons.get(j)).button;
									((PageAnimator) buttons.get(j)).loadFromAssets(getContext(), btnState.image, btnState.size.x, btnState.size.y, false);
								}
							}
							subbookSwitching = true;
							transitionProgress = 0.0f;
							((BookPager)getParent()).selectSubbook(hitButton.button.subbook);
							return true;
						}
						
						return true;
					}
				}
			}
			
			// The release only acts after a press that passed the guard. Banner hotspots are
			// checked before buttons, and a hit opens the banner's link.
			if (evType == MotionEvent.ACTION_UP && isTouchDown == true) {
				isTouchDown = false;
				
				evX = event.getX(0) - ReaderState.leftMargin;
				evY = event.getY(0);
				
				if (BookPager.bannerAlert != null && BookPager.bannerBitmap != null) {
					for (int hotspotIndex = 0; hotspotIndex < BookPager.bannerAlert.rects.length; hotspotIndex++) {
						if (BookPager.bannerAlert.rects[hotspotIndex].contains((int)evX, (int)evY) == true) {
							BookPager.alertManager.navigate(BookPager.bannerAlert.bannerAlertId, false, BookPager.bannerAlert.bannerLink);
							return true;
						}
					}
				}
				
				for(i = buttons.size() - 1; i >= 0; i--) {
					PageAnimator btnAnimator = (PageAnimator) buttons.get(i);
					AnimationState btnState = btnAnimator.button;
					
					// Only buttons highlighted by the press are tested again, so a drag that ends
					// outside them deselects everything without acting.
					if (btnAnimator.highlighted == true) {
						Rect bounds = btnAnimator.bounds;
						isInside = false;
						
						if (btnAnimator.ovalHit == true) {
							float halfWidth = (float)(bounds.right - bounds.left)/2.0f;
							float halfHeight = (float)(bounds.bottom - bounds.top)/2.0f;
							btnAnimator.touchPoint.x = (float)(bounds.right + bounds.left)/2.0f;
							float distX = (evX - btnAnimator.touchPoint.x)/halfWidth;
							btnAnimator.touchPoint.y = (float)(bounds.bottom + bounds.top)/2.0f;
							float distY = (evY - btnAnimator.touchPoint.y)/halfHeight;
							
							if (distX*distX + distY*distY - 1.0f < 0.0f) {
								isInside = true;
							}
						} else if (evX > bounds.left && (evX < bounds.right && (evY > bounds.top && evY < bounds.bottom))) {
							isInside = true;
						}
						
						if (isInside == true) {
							// Any action without a case falls to default and ends in deselectAll.
							switch (btnState.action) {
							// A button with no action plays its sound. The loop then goes on to
							// lower highlighted buttons before deselectAll runs.
							case BUTTONACTION_NONE:
								if (btnState.sound != null) {
									SoundManager.playUnlessPlaying(btnState.sound, 1.0f);
								}
								break;
							case BUTTONACTION_READTOME:
							case BUTTONACTION_READITMYSELF:
							case BUTTONACTION_AUTOPLAY:
								// From here on input stays blocked until start runs again.
								isIdle = true;
								if (ReaderState.isAnimating) {
									if (btnState.action == ButtonAction.BUTTONACTION_READTOME) {
										BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READTOME;
										SoundManager.stopPlaying();
										((BookPager)getParent()).openBook(true, false);
										return true;
									}
									if (btnState.action == ButtonAction.BUTTONACTION_READITMYSELF) {
										BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READMYSELF;
										SoundManager.stopPlaying();
										((BookPager)getParent()).openBook(true, false);
										return true;
									}
								}
								
								// This case repeats activateFocusedButton's read-mode flow, so a
								// change to one usually needs the same change in the other.
								if (btnState.sound != null) {
									SoundManager.playUnlessPlaying(btnState.sound, 1.0f);
								} else {
									BookPager.playControlSound(2);
								}
								
								// Cancelling this dialog runs DialogCancelReset, as it does on the
								// key path.
								resumeDialog = new AlertDialog.Builder(getContext()).create();
								resumeDialog.setOnCancelListener(new DialogCancelReset(this));
								if (btnState.action == ButtonAction.BUTTONACTION_READTOME) {
									resumeDialog.setTitle("Would you like to resume where you left off?");
									BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READTOME;
								} else if (btnState.action == ButtonAction.BUTTONACTION_READITMYSELF) {
									resumeDialog.setTitle("Would you like to resume where you left off?");
									BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_READMYSELF;
								} else {
									// Auto play always gets the self-running notice, and gets OK
									// and CANCEL only when there is no saved position.
									BookPager.readMode = ReaderState.pageTurner = ReadMode.READMODE_AUTOPLAY;
									resumeDialog.setTitle("Auto play is self-running.");
									resumeDialog.setMessage("Use the Back button to quit.");
									if (((BookPager)getParent()).resumeState.pageIndex <= 0 && ((BookPager)getParent()).resumeState.paneIndex <= 0) {
										resumeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new ReloadAndDismiss(this));
										resumeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new ReadModeResetOnClick(this));
										resumeDialog.setIcon(0);
										resumeDialog.show();
										resumeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
										resumeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
										return true;
									}
								}
								
								// With both resume indices at or below 0 the book opens at once
								// and the dialog is never shown.
								if (((BookPager)getParent()).resumeState.pageIndex <= 0 && ((BookPager)getParent()).resumeState.paneIndex <= 0) {
									SoundManager.stopPlaying();
									((BookPager)getParent()).openBook(true, false);
									return true;
								}
								
								// RESUME is left out while animating, leaving CANCEL and the
								// neutral OK.
								if (ReaderState.isAnimating == false) {
									resumeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "RESUME", new SyncAndDismissAll(this));
								}
								resumeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new ClearFlagOnClick(this));
								String label = ReaderState.isAnimating ? "OK" : "START OVER";
								resumeDialog.setButton(DialogInterface.BUTTON_NEUTRAL, label, new StopAndDismiss(this));
								resumeDialog.setIcon(0);
								resumeDialog.show();
								resumeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
								resumeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
								resumeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
								return true;
								
							// Info stops sound and switches pages but, unlike the key path, does
							// not set isIdle.
							case BUTTONACTION_INFO:
								BookPager.playControlSound(2);
								SoundManager.stopPlaying();
								((BookPager)getParent()).showPage(PageType.PAGETYPE_INFO, TransitionType.TRANSITION_ALPHA);
								return true;
								
							// Under the listed locale code, promo does nothing yet still ends the
							// event.
							case BUTTONACTION_PROMO:
								if (!ReaderState.localeCode.equals("08")) {
									BookPager.playControlSound(2);
									SoundManager.stopPlaying();
									((BookPager)getParent()).showPage(PageType.PAGETYPE_APPS, TransitionType.TRANSITION_ALPHA);
								}
								return true;
								
							// Sing along and sing to me show the layer named in the button's
							// state.
							case BUTTONACTION_SINGTOME:
							case BUTTONACTION_SINGALONG:
								((BookPager)getParent()).showLayer(btnState.layer);
								return true;
								
							default:
								break;
							}
						}
					}
				}
				
				// Reached on a miss or when the button has no action, so every highlight except
				// subbook buttons is cleared.
				deselectAll();
				return true;
			}
		}
		
		// Events refused by the guard and events other than press and release are also reported as
		// handled.
		return true;
	}
	
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {

	}
	
	/**
	 * Clears the active state of every button except subbook buttons, so the chosen subbook stays
	 * marked. The null check covers calls after onTurnDone.
	 */
	public final void deselectAll() {
		if (buttons != null) {
			for(int i = 0; i < buttons.size(); i++) {
				if (((PageAnimator) buttons.get(i)).buttonAction != ButtonAction.BUTTONACTION_SUBBOOK) {
					((PageAnimator) buttons.get(i)).setActive(false);
				}
			}
		}
	}

	/**
	 * Releases every bitmap and animator and nulls the fields, paint included. After this no draw,
	 * touch or key method of this view may run.
	 */
	@Override
	public final void onTurnDone() {
		super.releaseResources();
		if (pageBitmap != null) {
			pageBitmap = null;
		}
		
		paint = null;
		// Each animator releases its own resources before its slot is cleared.
		for(int i = 0; i < buttons.size(); i++) {
			((PageAnimator) buttons.get(i)).release();
			buttons.set(i, null);
		}
		
		buttons.clear();
		buttons = null;
		mainButtons.clear();
		mainButtons = null;
		buttonsByTop.clear();
		buttonsByTop = null;
		overlayView = null;
		turnBitmap = null;
		cachedBitmap = null;
		titleData = null;
		appContext = null;
		snowField = null;
		
		// The startup image is recycled here in case the startup phase never finished.
		if (startupBitmap != null) {
			startupBitmap.recycle();
			startupBitmap = null;
		}
		
		decelerator = null;
		resumeDialog = null;
		startupMatrix = null;
		screenRect = null;
		drawOffset = null;
		buttonMatrix = null;
		matrixValues = null;
		drawMatrix = null;
		scaleMatrix = null;
		highlightRect = null;
		dimColorFilter = null;
		dimColorMatrix = null;
		normalColorMatrix = null;
		normalColorFilter = null;
	}

	/**
	 * Takes effect on the next start, which then skips loading the startup image and opens at the
	 * end state.
	 */
	public final void markFinished() {
		finished = true;
	}
}
