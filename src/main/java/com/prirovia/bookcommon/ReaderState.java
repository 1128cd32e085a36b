/*
 * Keeps the reader's settings and runtime flags as public static fields with no methods. Each
 * value is a single process-wide copy that other classes read and assign directly. Fields with an
 * initializer get that value when the class is first initialized. The rest hold Java defaults (0,
 * 0.0f, false or null) until some code stores a value. Nothing here checks ranges or validates
 * writes, so what a value means depends entirely on the code that reads it.
 */
package com.prirovia.bookcommon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.media.AudioManager;

import java.util.ArrayList;

/** Shared static state and tuning values for the book reader. */
public final class ReaderState {
    /**
     * From here through hotspotY no field has an initializer. Numbers read as 0 and flags as
     * false. References such as touchPoint, pageTurner, leftBitmap, appContext, mainActivity and
     * audioManager stay null until assigned, so reading one early means handling null.
     */
    public static float zoomLevel;
    public static int screenWidth;
    public static int screenHeight;
    public static PointF touchPoint;
    public static float touchScale;
    public static ReadMode pageTurner;
    public static boolean isSoundMuted;
    public static PageType leftPage;
    public static PageType rightPage;
    public static boolean isNightMode;
    public static int pageWidth;
    public static String infoSound;
    public static String titleSound;
    public static int windowWidthPx;
    public static int windowHeightPx;
    public static float minZoom;
    public static float maxZoom;
    public static Bitmap leftBitmap;
    public static Bitmap rightBitmap;
    public static int leftMargin;
    public static int rightMargin;
    public static Context appContext;
    public static int displayHeight;
    public static long lastTouchTime;
    /** A narrated word grows to this scale over wordZoomInMs and shrinks over wordZoomOutMs. */
    public static float wordZoomX = 1.2f;
    /**
     * This is the same 1.2 factor as wordZoomX, so a narrated word grows evenly both ways: a 40 by
     * 20 pixel word reaches 48 by 24.
     */
    public static float wordZoomY = 1.2f;
    public static float flipProgress;
    public static long wordZoomInMs = 200;
    public static long wordZoomOutMs = 200;
    public static String bookId;
    public static float pageRatio;
    /** Narration volume; titleVolume is the title sound's. */
    public static float narrationVolume = 1.0f;
    public static float pageOffsetTarget;
    public static float titleVolume = 0.75f;
    public static String imagePattern;
    public static String voiceName;
    public static String narrationFile;
    public static float dragDistance;
    public static float defaultFadeTime;
    public static String narrationTrack;
    public static float scriptFadeOutTime;
    public static float tiltAngle;
    public static float fadeAlpha;
    public static float quarterPoint;
    public static float brightness;
    public static float contrast;
    public static int densityDpi;
    public static float lineSpacing;
    public static float densityScale;
    public static Activity mainActivity;
    public static AudioManager audioManager;
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public static boolean soundEnabled;
    public static int tapCount;
    public static int viewportLeft;
    public static int viewportTop;
    public static int viewportWidth;
    public static float hotspotX;
    public static float hotspotY;

    /**
     * Most flags and counters below restate Java's own defaults (false, 0). focusedButtonIndex is
     * the exception: -1 matches no list position, so comparing it with real indices finds no match
     * until it is set.
     */
    public static boolean isPaused = false;
    public static int pageOffsetY = 0;
    public static boolean hasKeyNavigation = false;
    public static int focusedButtonIndex = -1;
    public static boolean isLocked = false;
    /**
     * These *Default values are separate copies of starting numbers. scrollSpeedDefault equals the
     * 0.0f that scrollSpeed starts with, and scaleFactorDefault equals the 1.2f of wordZoomX.
     * Nothing links them, so changing one leaves the other as it was.
     */
    public static float scrollSpeedDefault = 0.0f;
    public static float scaleFactorDefault = 1.2f;
    public static float maxScaleDefault = 5.0f;
    public static float minScaleLimitDefault = 0.2f;
    public static float edgeThresholdDefault = 0.35f;
    public static float zoomStepDefault = 10.0f;
    public static float zoomOffsetDefault = 0.0f;

    /**
     * Built once during class initialization, so every caller shares this one PagePosition
     * instance until some code assigns another.
     */
    public static PagePosition pageRenderer = new PagePosition();
    public static boolean isAnimating = false;
    public static boolean isZoomed = false;
    public static boolean isDragging = false;
    public static int highlightIndex = 0;
    public static int selectedIndex = 0;
    public static float subbookSoundVolume = 1.0f;
    public static float scaleRatio = 1.0f;
    /**
     * Raw ArrayList: it accepts any Object and returns elements as Object, so readers must cast,
     * and a wrong element type fails only at that cast. It starts empty, not null.
     */
    public static ArrayList soundPrefixes = new ArrayList();
    public static String titleText = "";
    public static float volumeLevel = 0.0f;
    public static int soundIndex=0;

    public static String fontName = "";
    public static float subbookFadeOutSeconds = 0.0f;
    public static float subbookFadeInSeconds = 0.0f;
    public static String currentTextLabel = "";
    public static boolean isNarrating = false;
    public static String narrationTag = "";

    public static int startupHoldMs = 1500;
    public static int startupFadeMs = 1500;
    public static int retryCount=0;
    public static boolean isPrefetching = false;
    /**
     * Null until a BookPager is stored, so readers must check before use.
     */
    public static BookPager gestureState = null;
    public static boolean isTouchEnabled = false;
    public static boolean isHintShown = false;
    public static boolean isReady = false;
    public static boolean isExpanded = false;

    public static int orientation = 0;
    public static boolean isMuted = false;
    /**
     * LightingColorFilter multiplies each RGB channel by the matching channel of the first colour
     * over 255, then adds the second colour. With white and 0, a red of 120 becomes 120 * 255 /
     * 255 + 0 = 120, so this default leaves colours unchanged.
     */
    public static ColorFilter tintFilter = new LightingColorFilter(Color.WHITE, 0x00000000);
    
    /**
     * Package-private and raw: only classes in this package see it, and they get its elements back
     * as Object. It starts empty.
     */
    static ArrayList fontCache = new ArrayList();
    
    public static String packageName = "ToDo";
    public static String buildVersion = "ToDo";
    public static String appId = "ToDo";
    public static String localeCode = "01";
    
    public static String deviceModel = "";
    public static boolean isAudioMuted = false;
    public static boolean isNewsHidden = false;
    
    /**
     * 16 ms per frame comes to 1000 / 16 = 62.5 frames per second.
     */
    public static long frameDelayMs = 16;
    public static boolean isFullscreen = false;
    public static float swipeThreshold = 75.0f;
    /**
     * Fade, slide and zoom all start at 750 ms, and tapTimeout, tapDelay and idleDelay all start
     * at 250 ms. Each is its own field, though, so changing one does not carry over to the others.
     */
    public static long fadeDuration = 750;
    public static long slideDuration = 750;
    public static long zoomDuration = 750;
    public static long tapTimeout = 250;
    public static int jpegQuality = 85;
    public static long longPressDelay = 100;
    
    public static int maxRetries = 5;	
    public static int wordMargin = 30;
    public static float doubleTapZoom = 2.0f;
    public static float flingFriction = 0.65f;
    public static float bounceDamping = 0.8f;
    public static float orbitPeriod = 0.8f;
    public static float overscrollRatio = 0.75f;
    public static float leftLimit = -1.0f;
    public static float textSizeSp = 12.0f;
    public static float emphasisScale = 1.1f;
    
    public static float pageRatioDefault = -1.0f;
    public static String titleKey = "title";
    public static float coverScaleDefault = 0.75f;
    public static boolean isBookmarkedDefault = false;
    public static boolean isTwoPageDefault = false;
    public static boolean wordTaps = false;

    public static boolean isPlayingVoice = false;

    public static float turnThreshold = 0.5f;
    public static float dragThreshold = 0.25f;
    public static boolean isFlipping = false;
    public static boolean isAutoPlay = false;
    
    public static float hoverScale = 1.1f;
    public static float pressScale = 1.1f;
    public static float tiltOffset = -0.3f;
    public static long tapDelay = 250;
    public static long swipeDuration = 350;
    public static long turnDuration = 350;
    public static long idleDelay = 250;
    
    public static int regionFillColor = 0x94c2;
    public static int regionStrokeColor = 0xcff2ff;
    public static int wordStrokeWidth = 5;
    
    public static boolean isDebug = false;
    public static boolean isTrial = false;

	public static float markerAlpha = 0.75f;
	public static boolean isSplashShown = false;
	
	public static float titleDurationSeconds = -1.0f;
	public static boolean isTwoPage = false;
	public static float tileStartScale = 0.3f;
	public static float tileMoveTime = 1.1f;
	public static float tileHoldTime = 2.0f;
	public static float tileFadeTime = 0.5f;
	public static float shrinkRatio = 1.0f;
	public static boolean isRotating = false;
	public static int rotationIndex = 0;
	public static int pageLayout = 1;
	public static int tileSoundVolume = 1;
	public static int columnCount = 3;
	/**
	 * 0.033333335f is the float nearest to 1/30, so thirty of these intervals add up to about 1.0.
	 */
	public static float frameInterval = 0.033333335f;
	public static boolean isAlertPending = false;
	public static boolean isThumbsVisible = false;

	/**
	 * 30000 ms is 30 seconds, and reminderIntervalMs at 15000 ms is exactly half of it.
	 */
	public static long idleTimeoutMs = 30000;
	public static long reminderIntervalMs = 15000;
	public static boolean isAlertShown = false;
	public static boolean isUsedAlerts = false;
	public static String pendingAlert = "";
	public static String badgeFileName = "badge.png";
	public static String usedAlertsPrefix = "used_alerts_";
	public static boolean isBadgeVisible = false;
	/**
	 * Mute and hide-news check box positions and width offsets on the 480x320 reference; the info
	 * page scales them by displayScale.
	 */
	public static int muteCheckX = 0xAF;
	/**
	 * muteCheckX 0xAF is 175, this 0xD2 is 210, and the width offset 0x19 is 25. That is the same
	 * 25 that hideNewsWidthOffset writes in decimal.
	 */
	public static int muteCheckY = 0xD2;
	public static int muteCheckWidthOffset = 0x19;
	
	public static int hideNewsX = 93;
	public static int hideNewsY = 174;
	public static int hideNewsWidthOffset = 25;
	
	public static float fontSizeSmall = 12.0f;
	public static float fontSizeMedium = 0.65f;
	public static float tallySomeVolume = 0.75f;
	public static float tallyAllVolume = 0.75f;
	public static float baselineOffset = 0.0f;
	public static String tallyNoneText = "";
	public static String tallySomeText = "";
	public static String tallyAllText = "";
	
	public static boolean isChapterMarked=false;
	public static int tallyLimit=-1;

	/** Font file name (under fonts/, without .ttf) of the book's default text. */
	public static String defaultFontName = "";
	public static boolean isInitialized = false;
	public static boolean pageFlipped = false;

	/** Screen and drawing-view sizes in pixels, set when the book opens. */
	public static int displayWidth;
	public static int viewWidth;
	public static int viewHeight;

	/** Hints: the hand images (true) or the plain hint images; times are in seconds. */
	public static boolean handHints = true;
	/**
	 * Together the four hand timings come to 0.5 + 2.0 + 0.5 + 1.0 = 4.0 seconds.
	 */
	public static float handFadeInTime = 0.5f;
	public static float handMoveTime = 2.0f;
	public static float handFadeOutTime = 0.5f;
	public static float handPauseTime = 1.0f;
	public static float handRotation = 20.0f;
	public static float hintFadeInTime = 0.5f;
	public static float hintPulsePeriod = 1.0f;
	public static float hintMinAlpha = 0.3f;
	public static float hintTouchOffsetX = 0.0f;
	/** 0 makes the swipe hint wait for the narration plus half a second. */
	public static float defaultSwipeHintDelay = 0.0f;
	public static boolean hintDrawn = false;
	public static boolean tapHintShown = false;
	public static boolean wordHintSeen = false;
	public static boolean wordHintShown = false;

	/** Page timer delays in seconds; -1 leaves auto play to autoDelay. */
	public static float nextPageAutoDelay = -1.0f;
	public static float autoDelay = 2.0f;
	/**
	 * subpageDelay and lastSubpageDelay both start at 1.0 second but are separate fields, so the
	 * last subpage's delay can differ from the rest.
	 */
	public static float subpageDelay = 1.0f;
	public static float lastSubpageDelay = 1.0f;
	/** Text intro length in ms when a pane has no camera move of its own. */
	public static float pageDelay = 1000.0f;

	/** Word tiles, tally finds and word sounds. */
	public static float tallyVolume = 1.0f;
	public static float tallyDelay = 1.0f;
	public static float wordVolume = 1.0f;
	public static float wordScale = 1.5f;
	public static float wordDuration = 0.3f;
	public static float tallyWordVolume = 1.0f;
	public static boolean preferWordTap = true;
	public static boolean showPageNumbers = false;
	/** Vertical shift, in pixels, of centred text within its box. */
	public static float scrollSpeed = 0.0f;
}
