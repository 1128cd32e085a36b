/*
 * Hosts the book's page views as children and moves between them. showPage, openBook, toTitle and
 * turnPage build a new view and hand it to enter, turn or the linked move, and each of those calls
 * begin first. begin ends any pending transition through finishTurn, keeps the outgoing view in
 * leaving and makes the new one activePage. The outgoing view stays a child until a transition
 * callback posts finishTurn. Story moves walk a PagePosition through the selected sub-book's pages
 * and panes and save it to the BookData preferences unless a song layer is open.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The book's page container. Its children are the page views: it shows the one asked for, runs
 * the transition between two of them with PageTurnLayout's own primitives, keeps the story
 * position, the saved resume position and the tally of finds, and plays the UI sounds.
 */
public final class BookPager extends ViewGroup {
    /** The drawn page area and the page inside it; the page is shifted right by pageOffsetX. */
    static int screenWidth;
    static int screenHeight;
    static int pageWidth;
    static int pageHeight;
    static int pageOffsetX;
    /** Screen size over the 480x320 reference. */
    static PointF displayScale = new PointF(1.0f, 1.0f);

    /** The moving edge of a clipped turn. */
    static Bitmap pageTurnBitmap;
    /** The return-to-menu corner marker, its pressed form and its hit box. */
    static Bitmap returnBitmap;
    static Bitmap returnPressedBitmap;
    static Rect returnBounds = new Rect();
    /** The title's news banner: the alert it opens, its image and where it is drawn. */
    static AlertManager bannerAlert;
    static Bitmap bannerBitmap;
    static Rect bannerBounds = new Rect();
    static AlertManager alertManager;

    /**
     * The read mode of the whole book. StoryPageView reads it to choose between autoplay,
     * read-myself and read-to-me behaviour, and showLayer forces read-to-me.
     */
    static ReadMode readMode = ReadMode.READMODE_READTOME;
    static int defaultMode;
    static AlertDialog dialog;
    /**
     * Shown and cleared by showPendingError, which runs after each finished transition, after each
     * new story view and on the title's onReady, so a prepared dialog appears at the first of
     * these.
     */
    static AlertDialog errorDialog;
    /**
     * The latest title view, built by the constructor or by title(). onIdleTimeout prompts only
     * while this view is still its pager's active page.
     */
    static ButtonOverlayView titleView;
    /** Finds of the tally regions of the open sub-book. */
    static ScoreTracker tally;
    static String dashToken = "\u2014";

    /**
     * Supplies the title, the info layouts keyed by page type, the apps image, the sub-books and
     * the song layers.
     */
    final BookLoader book;
    /** The saved position of the selected sub-book; -1 when none. */
    final PagePosition resumeState = new PagePosition();
    /** The view on screen, or coming onto it. */
    PageTurnLayout activePage;
    /**
     * Run by notifyListener. StoryPageView.onDraw calls that on every drawn frame, and only when
     * this field is not null.
     */
    Runnable listener;

    /**
     * The view being replaced. begin sets it, and finishTurn clears it and removes the view. While
     * it is set, turnPage refuses to move.
     */
    private PageTurnLayout leaving;
    /**
     * The page type on screen. showPage pushes it onto history before a deeper page replaces it,
     * and the story methods set it directly.
     */
    private PageType shownType = PageType.PAGETYPE_INTRO;
    /**
     * Types to return to for PAGETYPE_PREVIOUS, newest last. Showing the title, opening the book
     * and returning to the title all clear it.
     */
    private final ArrayList<PageType> history = new ArrayList<>();
    /**
     * Pages of the selected sub-book, or of a song layer after showLayer. Every story move indexes
     * into this list.
     */
    private List<PageInfo> pages;
    /**
     * True while a song layer is open. It stops story() from saving the resume position, stops the
     * end-of-book paths from clearing it, and makes toTitle reselect the sub-book.
     */
    private boolean singing;
    /**
     * The pane being shown, reused for every move. StoryPageView.startPage copies its two fields,
     * so later moves do not change views built earlier.
     */
    private final PagePosition position = new PagePosition();

    /**
     * selectSubbook runs before any view exists, so pages, resumeState and tally are ready for the
     * title's read buttons. The title becomes the first active page without a transition, so
     * leaving stays null.
     */
    public BookPager(Context context, BookLoader book) {
        super(context);
        this.book = book;
        selectSubbook(ReaderState.selectedIndex);
        ButtonOverlayView title = new ButtonOverlayView(context);
        titleView = title;
        activePage = title;
        addView(title);
        title.start(book.title, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Each child is measured to exactly the pager's size, so every page view covers the whole
        // pager.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // All children share the pager's full bounds, and the order of addView alone decides
            // which one is drawn on top.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    // ---- the title, info and apps pages

    /** Shows a page of the given type; PAGETYPE_PREVIOUS goes back to the type shown before. */
    final void showPage(PageType type, TransitionType transition) {
        // A back step pops the newest type, or falls back to the title when history is empty.
        // Showing the title clears history, and any other type pushes the type being left. Going
        // from the title to info to apps leaves history as INTRO, INFO, and two back steps return
        // to info and then to the title.
        boolean back = type == PageType.PAGETYPE_PREVIOUS;
        if (back) {
            type = history.isEmpty() ? PageType.PAGETYPE_INTRO : history.remove(history.size() - 1);
        } else if (type == PageType.PAGETYPE_INTRO) {
            history.clear();
        } else {
            history.add(shownType);
        }
        PageTurnLayout view;
        if (type == PageType.PAGETYPE_INTRO) {
            view = title(true);
            // The title draws no slide (nor ends one), so it always fades in.
            transition = TransitionType.TRANSITION_ALPHA;
        } else if (type == PageType.PAGETYPE_APPS) {
            // The apps page is a WebPageView that shows the book's apps image.
            WebPageView web = new WebPageView(getContext());
            web.showPageImage(book.appsButton);
            view = web;
        } else {
            // Every other type is an info page whose layout comes from book.layouts under that
            // type.
            BookPageView info = new BookPageView(getContext());
            info.pageType = type;
            info.setPage(book.layouts.get(type));
            view = info;
        }
        shownType = type;
        // deeper is the opposite of back, so a back step slides the other way from a forward one.
        enter(view, transition, !back);
    }

    final void changePage(PageType type, TransitionType transition) {
        showPage(type, transition);
    }

    /**
     * Builds a fresh title view on each call and makes it titleView. The constructor starts its
     * title with finished false, while every caller of this method passes true.
     */
    private ButtonOverlayView title(boolean finished) {
        ButtonOverlayView title = new ButtonOverlayView(getContext());
        title.start(book.title, finished);
        titleView = title;
        return title;
    }

    /** Fades or slides from the view on screen to the given one. */
    private void enter(PageTurnLayout view, TransitionType transition, boolean deeper) {
        // begin runs before addView, so a pending transition finishes and its old view is removed
        // before the new view is added on top and linked to the view it replaces.
        PageTurnLayout old = begin(view);
        addView(view);
        view.linkedView = old;
        // Both views animate at once: the old one fades or slides out while the new one fades or
        // slides in.
        if (transition == TransitionType.TRANSITION_ALPHA) {
            old.startFade(true);
            view.startFade(false);
        } else {
            old.startSlide(true, deeper);
            view.startSlide(false, deeper);
        }
    }

    /** Ends any transition still running and makes the given view the active one. */
    private PageTurnLayout begin(PageTurnLayout view) {
        // The pending transition is finished first, and finishTurn removes the previous leaving
        // view, so only the view leaving now and the new view remain.
        finishTurn();
        PageTurnLayout old = activePage;
        // The outgoing view's own page animation is ended before it becomes leaving.
        old.endPageAnimation();
        leaving = old;
        activePage = view;
        return old;
    }

    /** Takes the view that a transition has replaced away, and lets the new one start. */
    final void finishTurn() {
        // Several callbacks post this method, and it may run more than once for one transition.
        // With nothing pending it returns at once.
        if (leaving == null) {
            return;
        }
        PageTurnLayout old = leaving;
        // leaving is cleared first, so a later posted call for the same transition does nothing.
        leaving = null;
        removeView(old);
        old.onTurnDone();
        // The new active view's transition flags and links are cleared, so it no longer counts as
        // sliding, finished or idle. setupPages then runs on it.
        activePage.isSliding = false;
        activePage.isFinished = false;
        activePage.isIdle = false;
        activePage.overlayView = null;
        activePage.linkedView = null;
        activePage.setupPages();
        // Story views skip resetState, which would play again the pane's sound script that
        // startPage has already started.
        if (!(activePage instanceof StoryPageView)) {
            activePage.resetState();
        }
        // A dialog prepared during the transition is shown once the new view has settled.
        showPendingError();
    }

    /** The transition callbacks run inside the finishing view's onDraw: clean up after it. */
    final void onFadeFinished() {
        post(this::finishTurn);
    }

    final void onSlideFinished() {
        post(this::finishTurn);
    }

    final void onTurnFinished() {
        post(this::finishTurn);
    }

    final void onFlipFinished() {
        post(this::finishTurn);
    }

    /** A curl flip ends halfway, when the page stands edge-on and the next one takes over. */
    final void onFlipHalfFinished(boolean leftward) {
        post(this::finishTurn);
    }

    /** Shows the image error that BitmapLoader prepared, once. */
    final void showPendingError() {
        if (errorDialog != null) {
            AlertDialog shown = errorDialog;
            errorDialog = null;
            shown.show();
        }
    }

    final void notifyListener() {
        listener.run();
    }

    /** The title has reached its buttons. */
    final void onReady() {
        showPendingError();
    }

    // ---- the story

    /** Opens the open sub-book (or song) at its first page, or at the saved position. */
    final void openBook(boolean turn, boolean resume) {
        // Narration stops, history is cleared and the position starts at page 0, pane 0. A saved
        // position is used only when resume is asked and its page lies within pages. The pane is
        // clamped to that page, so a saved pane 7 on a page of 3 panes opens pane 2, and a saved
        // pane of -1 opens pane 0.
        SoundManager.stopPlaying();
        history.clear();
        position.pageIndex = 0;
        position.paneIndex = 0;
        if (resume && resumeState.pageIndex >= 0 && resumeState.pageIndex < pages.size()) {
            position.pageIndex = resumeState.pageIndex;
            position.paneIndex = Math.max(0, Math.min(resumeState.paneIndex,
                    pages.get(position.pageIndex).panes.size() - 1));
        }
        shownType = PageType.PAGETYPE_STORY;
        // With resume the source is TRANSITION_FROMRESUME even when no saved position applied and
        // page 0 opens.
        StoryPageView view = story(resume ? TransitionSource.TRANSITION_FROMRESUME
                : TransitionSource.TRANSITION_FROMPREVIOUSPAGE);
        // A turn brings the story in as a forward page turn; otherwise the story fades in.
        if (turn) {
            turn(view, true);
        } else {
            enter(view, TransitionType.TRANSITION_ALPHA, true);
        }
    }

    /** Leaves the story for the title; from the title, opens the book (at the saved position). */
    final void navigate(boolean turn, boolean resume) {
        if (shownType == PageType.PAGETYPE_STORY) {
            // Leaving from the last pane of a sub-book clears the saved position, so the next
            // Resume starts at the beginning. A song never does this.
            if (!singing && isLastPage()) {
                clearResume();
            }
            toTitle(turn);
        } else {
            // From any other page the book opens, at the saved position when resume is true.
            openBook(turn, resume);
        }
    }

    /** A forward swipe on the last page: the book has ended. */
    final void turnPastEnd(boolean turn, boolean b2, boolean b3, boolean b4) {
        // Going past the end clears the saved position whatever pane is shown, except in a song.
        if (!singing) {
            clearResume();
        }
        toTitle(turn);
    }

    /** OK on "Return to Main Menu?". */
    final void returnToTitle(boolean turn, boolean b2, boolean b3, boolean b4) {
        toTitle(turn);
    }

    private void toTitle(boolean turn) {
        SoundManager.stopPlaying();
        if (singing) {
            // The title's read buttons open the selected sub-book again, not the song.
            selectSubbook(ReaderState.selectedIndex);
        }
        // The tally is saved before the story view is replaced.
        if (tally != null) {
            tally.save();
        }
        shownType = PageType.PAGETYPE_INTRO;
        history.clear();
        // The title is rebuilt in its finished state, and a turn brings it in as a backward turn.
        ButtonOverlayView title = title(true);
        if (turn) {
            turn(title, false);
        } else {
            enter(title, TransitionType.TRANSITION_ALPHA, false);
        }
    }

    final boolean turnPage(boolean forward, boolean auto) {
        return turnPage(forward, auto, false, false);
    }

    /** Moves one pane, or one page, forward or back; false when there is none or a turn runs. */
    final boolean turnPage(boolean forward, boolean auto, boolean b3, boolean b4) {
        // Refused while a transition is pending or when no story is shown, so quick swipes cannot
        // stack turns.
        if (leaving != null || shownType != PageType.PAGETYPE_STORY) {
            return false;
        }
        int page = position.pageIndex;
        int pane = position.paneIndex;
        TransitionSource source;
        // Forward prefers the next pane, then the next page's first pane. Back prefers the
        // previous pane, then the previous page's last pane. From page 2, pane 0, back goes to
        // page 1's last pane with TRANSITION_FROMNEXTPAGE.
        if (forward && pane + 1 < pages.get(page).panes.size()) {
            pane++;
            source = TransitionSource.TRANSITION_FROMPREVIOUSPAGE;
        } else if (forward && page + 1 < pages.size()) {
            page++;
            pane = 0;
            source = TransitionSource.TRANSITION_FROMPREVIOUSPAGE;
        } else if (!forward && pane > 0) {
            pane--;
            source = TransitionSource.TRANSITION_FROMNEXTSUBPAGE;
        } else if (!forward && page > 0) {
            page--;
            pane = pages.get(page).panes.size() - 1;
            source = TransitionSource.TRANSITION_FROMNEXTPAGE;
        } else {
            return false;
        }
        // Only a change of page gets the clipped turn and its sound; a pane move uses the linked
        // move and plays no sound.
        boolean newPage = page != position.pageIndex;
        position.pageIndex = page;
        position.paneIndex = pane;
        // story() runs after position is updated, so the resume position it saves is the pane
        // about to show.
        StoryPageView view = story(source);
        if (newPage) {
            turn(view, forward);
        } else {
            // The linked move: the old pane's text fades out while the new pane waits, then the
            // new pane takes over and finishes the move (StoryPageView.onDraw).
            PageTurnLayout old = begin(view);
            addView(view);
            // The new pane starts with animationSkipped set, so it draws only its text until the
            // old view clears the flag.
            view.animationSkipped = true;
            old.linkedView = view;
            old.linkToView(view);
        }
        return true;
    }

    final boolean hasNextPage() {
        // True while another pane follows on this page or another page follows in pages. On the
        // last pane of the last page it is false.
        return position.paneIndex + 1 < pages.get(position.pageIndex).panes.size()
                || position.pageIndex + 1 < pages.size();
    }

    final boolean isLastPage() {
        return !hasNextPage();
    }

    /** A story view for the current position; the position is saved for Resume. */
    private StoryPageView story(TransitionSource source) {
        // The tally is saved for every new pane, so finds are stored before each move.
        if (tally != null) {
            tally.save();
        }
        // A song never writes the resume position. commit writes synchronously, so the position is
        // stored before the view is built.
        if (!singing) {
            resumeState.pageIndex = position.pageIndex;
            resumeState.paneIndex = position.paneIndex;
            getContext().getSharedPreferences("BookData", Context.MODE_PRIVATE).edit()
                    .putInt(resumeKey("PAGE"), position.pageIndex)
                    .putInt(resumeKey("SUBPAGE"), position.paneIndex).commit();
        }
        StoryPageView view = new StoryPageView(getContext());
        // startPage uses source only to restart alpha cycles. The camera, the text delay and the
        // snow follow the view's transitionSource.
        view.setTransitionSource(source);
        view.startPage(pages.get(position.pageIndex), position, source);
        // An image error prepared while startPage loaded the pane is shown here.
        showPendingError();
        return view;
    }

    /** The clipped page turn: forward reveals the new page from the right over the old one. */
    private void turn(PageTurnLayout view, boolean forward) {
        // Forward: the new view is added on top as the old view's overlay, and both begin their
        // turn. Back: the new view goes beneath at index 0, the old view becomes its overlay, and
        // the old view turns away on top.
        PageTurnLayout old = begin(view);
        if (forward) {
            addView(view);
            old.overlayView = view;
            view.beginTurn(true, true);
            old.beginTurn(false, true);
        } else {
            addView(view, 0);
            view.overlayView = old;
            old.beginTurn(true, false);
            view.beginTurn(false, false);
        }
        playUiSound(LayoutIds.ui_pageturn);
    }

    // ---- sub-books, songs, resume and tally

    /** Selects a sub-book: its pages, its saved position and its tally. */
    final void selectSubbook(int index) {
        // The outgoing tally is saved before tally is replaced below.
        if (tally != null) {
            tally.save();
        }
        singing = false;
        pages = book.subbooks.get(index);
        SharedPreferences prefs = getContext().getSharedPreferences("BookData", Context.MODE_PRIVATE);
        // The keys use ReaderState.selectedIndex rather than index, so callers pass that same
        // index. -1 means nothing is saved.
        resumeState.pageIndex = prefs.getInt(resumeKey("PAGE"), -1);
        resumeState.paneIndex = prefs.getInt(resumeKey("SUBPAGE"), -1);
        // A fresh tracker registers every tally region of every page under its page index and
        // tallyKey. load then restores the finds stored for saveSlot.
        tally = new ScoreTracker();
        tally.saveSlot = index;
        for (int p = 0; p < pages.size(); p++) {
            PageInfo page = pages.get(p);
            for (int r = 0; r < page.regions.size(); r++) {
                PageElement region = (PageElement) page.regions.get(r);
                if (region.isTally) {
                    tally.register(page.index, 1, 1, region.tallyKey);
                }
            }
        }
        tally.load();
    }

    /** Sing to me / Sing along: reads the song layer's pages to the listener. */
    final void showLayer(int layer) {
        // Both read-mode fields are forced to read-to-me, and the layer opens at its first page
        // with a forward turn. A song never resumes.
        readMode = ReaderState.pageTurner = ReadMode.READMODE_READTOME;
        pages = book.layers.get(layer);
        singing = true;
        openBook(true, false);
    }

    private String resumeKey(String what) {
        // For PAGE with selectedIndex 2 the key is SUBBOOK_RESUME_PAGE_2, so each sub-book keeps
        // its own position.
        return String.format("SUBBOOK_RESUME_%s_%d", what, ReaderState.selectedIndex);
    }

    /**
     * Clears the in-memory position and the stored one together.
     */
    private void clearResume() {
        resumeState.pageIndex = -1;
        resumeState.paneIndex = -1;
        getContext().getSharedPreferences("BookData", Context.MODE_PRIVATE).edit()
                .remove(resumeKey("PAGE")).remove(resumeKey("SUBPAGE")).commit();
    }

    // ---- sounds, fonts and the other shared helpers

    /** The UI sound of a control: 1 on a check box, 2 on a button or a page change. */
    static void playControlSound(int kind) {
        // Kind 1 plays the switch sound; every other kind plays the button sound.
        playUiSound(kind == 1 ? LayoutIds.ui_switch : LayoutIds.ui_button);
    }

    private static void playUiSound(int id) {
        // Each sound gets its own MediaPlayer, released when it completes. create returns null
        // when the resource cannot be played, and then nothing plays.
        if (!ReaderState.isAudioMuted) {
            MediaPlayer player = MediaPlayer.create(ReaderState.appContext, id);
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        }
    }

    static void onPlaybackStarted() {
        ReaderState.isNarrating = true;
    }

    static void onPlaybackStopped() {
        ReaderState.isNarrating = false;
    }

    /** The title has been left alone: time to ask for a rating, once it is due. */
    static void onIdleTimeout() {
        // The prompt shows only while the latest title view is still the active page of its pager.
        if (alertManager != null && titleView != null && titleView.getParent() instanceof BookPager
                && ((BookPager) titleView.getParent()).activePage == titleView) {
            alertManager.showRatePrompt();
        }
    }

    /** The typeface of fonts/<name>.ttf, cached in ReaderState.fontCache. */
    static Typeface loadTypeface(String name) {
        // The cache is searched linearly by name. A miss reads the asset and appends it, so each
        // font file is loaded once.
        for (int i = 0; i < ReaderState.fontCache.size(); i++) {
            FontEntry font = (FontEntry) ReaderState.fontCache.get(i);
            if (name.equals(font.name)) {
                return font.typeface;
            }
        }
        FontEntry font = new FontEntry();
        font.name = name;
        font.typeface = Typeface.createFromAsset(ReaderState.appContext.getAssets(), "fonts/" + name + ".ttf");
        ReaderState.fontCache.add(font);
        return font.typeface;
    }

    /** Splits text on the separator into the list. */
    static void split(String text, List into, String separator) {
        // split("a,,b", list, ",") adds "a", "", "b". Text without the separator is added whole,
        // and a trailing separator adds a final empty string.
        int start = 0;
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start)) {
            into.add(text.substring(start, end));
            start = end + separator.length();
        }
        into.add(text.substring(start));
    }

    /** A snow field with its flake images, or null when the book has none. */
    static SnowField createSnowflakes() {
        SnowField snow = new SnowField();
        snow.scale = displayScale.y;
        snow.loadBitmaps();
        // Null when loadBitmaps found no flake images.
        return snow.bitmaps.isEmpty() ? null : snow;
    }
}
