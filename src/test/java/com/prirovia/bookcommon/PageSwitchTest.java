/*
 * Drives the whole program through BookRun: title, story panes and pages, the info and apps pages,
 * the D-pad and Back keys, and the pausing and resuming of the activity. After each move it checks
 * which page is shown and that the pager holds a single child. The helpers wait in real time for
 * the target page, then run extra frames so buttons and sounds settle before the next input. Sound
 * checks read SoundManager.tracks and the players Robolectric's ShadowMediaPlayer runs, with
 * durations set by BookRun.hostMedia. Static flags a test changes are put back in finally blocks,
 * because Robolectric keeps statics between tests.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;


/**
 * The title, story, info and apps pages switch through BookPager by taps, swipes and
 * keys, and the sound pauses with the app. Each switch ends with the old
 * view removed by its transition's callback: the pager holds one child.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PageSwitchTest {
    /**
     * The running program of the current test; each test sets it first, through title() or
     * BookRun.start.
     */
    private BookRun run;

    /** Starts the program and waits for the settled title; the new install's news alert is dismissed. */
    private void title() throws Exception {
        run = BookRun.title();
    }

    /** Waits until the page of this type is shown alone, then lets its buttons settle. */
    private void shown(PageType type) {
        // Both conditions must hold: the right page type and a single child, so the transition has
        // removed the old view.
        run.until(type + " shown alone", () -> run.page().pageType == type && run.activity.pager.getChildCount() == 1);
        // 3 s of frames let the page's buttons finish appearing before they are tapped or their
        // pixels are read.
        run.frames(3000);
    }

    private void shownTitle() {
        // The title is recognised by its view class rather than a page type.
        run.until("the title shown alone", () -> run.page() instanceof ButtonOverlayView && run.activity.pager.getChildCount() == 1);
        run.frames(3000);
    }

    /** Waits until story page `page` (from 1) shows its pane `pane` (from 0) alone. */
    private void story(int page, int pane) {
        // The page number comes from pageInfo.index, counted from 1; the pane from
        // currentPage.index, counted from 0.
        run.until("page " + page + " pane " + pane + " shown alone", () -> run.page() instanceof StoryPageView && run.activity.pager.getChildCount() == 1
                && ((StoryPageView) run.page()).currentPage.pageInfo.index == page
                && ((StoryPageView) run.page()).currentPage.index == pane);
        run.frames(1000);
    }

    @Test
    public void infoPagesAndTheAppsPageOpenFromTheTitleAndReturn() throws Exception {
        title();
        // (435, 25) is the title's info button; (75, 25) further down opens the apps page.
        run.tap(435, 25);
        shown(PageType.PAGETYPE_INFO);
        // Two pixels differ, so the page is not one flat colour.
        assertNotEquals("the buttons show", run.draw().getPixel(240, 100), run.draw().getPixel(30, 290));
        int[] xs = {150, 245, 340, 435};
        PageType[] types = {PageType.PAGETYPE_OM, PageType.PAGETYPE_COPYRIGHT, PageType.PAGETYPE_INFO_EXTRA,
                PageType.PAGETYPE_INFO_EXTRA2};
        // The copyright page's image box over the whole page: its return button still shows above the image.
        run.activity.pager.book.layouts.get(PageType.PAGETYPE_COPYRIGHT).bounds.set(0, 0, 480, 320);
        // Each button at y = 290 opens its page in the order of types, and (50, 290) on that page
        // returns to the info page.
        for (int i = 0; i < xs.length; i++) {
            run.tap(xs[i], 290);
            shown(types[i]);
            assertNotEquals("the return button shows", run.draw().getPixel(240, 290), run.draw().getPixel(30, 290));
            run.tap(50, 290);
            shown(PageType.PAGETYPE_INFO);
        }
        run.tap(50, 290);
        shownTitle();
        run.tap(75, 25);
        shown(PageType.PAGETYPE_APPS);
        // (458, 298) is the apps page's way back to the title.
        run.tap(458, 298);
        shownTitle();
    }

    /** A swipe to the other pane of the page: the old pane is linked, its text fades out, then it stops drawing and goes. */
    private void linkedMove(float fromX, float toX, int pane) {
        StoryPageView old = (StoryPageView) run.page();
        run.swipe(fromX, toX, 160);
        // Checked at once after the swipe; drawSuspended is only checked once the new pane shows
        // alone.
        assertTrue(old.isLinked);
        story(1, pane);
        assertTrue(old.drawSuspended);
    }

    /**
     * Swipes turn panes (through the linked move, the next pane reading on) and pages both
     * ways; page numbers show when set; past the last page is the title.
     */
    @Test
    public void swipesTurnTheStoryAndPastTheEndToTheTitle() throws Exception {
        title();
        run.tap(85, 252);
        story(1, 0);
        linkedMove(400, 100, 1);
        // a_p1b is the second pane's narration, and it must start without any further input.
        run.until("the second pane reads on", () -> BookRun.playing("p1b"));
        run.swipe(400, 100, 160);
        story(2, 0);
        // A back swipe from page 2 lands on page 1's last pane; the linked move then goes from
        // pane 1 to pane 0.
        run.swipe(100, 400, 160);
        story(1, 1);
        linkedMove(100, 400, 0);
        run.swipe(400, 100, 160);
        story(1, 1);
        run.swipe(400, 100, 160);
        story(2, 0);
        run.swipe(400, 100, 160);
        story(3, 0);
        // The pixel at (77, 2) is read without page numbers, then with them: it must take the
        // colour 0xFF444444, which differs from the plain pixel.
        int plain = run.draw().getPixel(77, 2);
        ReaderState.showPageNumbers = true;
        try {
            assertEquals(0xFF444444, run.draw().getPixel(77, 2));
            assertNotEquals(plain, 0xFF444444);
        } finally {
            ReaderState.showPageNumbers = false;
        }
        run.swipe(400, 100, 160);
        shownTitle();
    }

    /** The return corner asks; Cancel stays on the page, OK shows the title. */
    @Test
    public void returnCornerAsksBeforeShowingTheTitle() throws Exception {
        title();
        run.tap(85, 252);
        story(1, 0);
        PageTurnLayout page = run.page();
        // (20, 20) is the return corner.
        run.tap(20, 20);
        run.press("Return to Main Menu?", DialogInterface.BUTTON_NEGATIVE);
        assertNull(BookRun.dialog("Return to Main Menu?"));
        run.frames(2000);
        // Cancel leaves the very same page object in place even after 2 s.
        assertSame(page, run.page());
        run.tap(20, 20);
        run.press("Return to Main Menu?", DialogInterface.BUTTON_POSITIVE);
        shownTitle();
    }

    /**
     * The D-pad moves the title's focus and activates it (Info opens the info page, as a
     * touch does), turns a story page and reads it aloud, and scrolls the copyright page's image;
     * Back steps back from each page, and leaves the title.
     */
    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi-dpad")
    public void keysMoveTheFocusTurnReadAndScrollAndBackStepsBack() throws Exception {
        // The -dpad qualifier of this test gives the device D-pad navigation, and the title then
        // starts with focus on Read to me.
        title();
        ButtonOverlayView menu = (ButtonOverlayView) run.page();
        assertEquals(ButtonAction.BUTTONACTION_READTOME, menu.focusedButton.buttonAction);
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(ButtonAction.BUTTONACTION_READITMYSELF, menu.focusedButton.buttonAction);
        // Center activates the focused Read it myself button.
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        story(1, 0);
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        story(1, 1);
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        story(2, 0);
        run.key(KeyEvent.KEYCODE_DPAD_LEFT);
        story(1, 1);
        // Read it myself does not read the pane by itself after the turn; Center starts its
        // narration and then the word highlighting.
        assertFalse(BookRun.playing("p1b"));
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        run.until("the pane read aloud", () -> BookRun.playing("p1b"));
        run.until("its words highlighted", () -> ReadingJobsTest.word(run, 1).isZooming);
        run.key(KeyEvent.KEYCODE_BACK);
        shownTitle();

        menu = (ButtonOverlayView) run.page();
        // At most 12 presses to reach Info, so a focus order that never gets there fails in the
        // shown() wait instead of looping forever.
        for (int i = 0; i < 12 && menu.focusedButton.buttonAction != ButtonAction.BUTTONACTION_INFO; i++) {
            run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        shown(PageType.PAGETYPE_INFO);
        run.tap(245, 290);
        shown(PageType.PAGETYPE_COPYRIGHT);
        ScrollablePageView image = ((BookPageView) run.page()).pageImage;
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down scrolls the image up to a negative offsetY; Up must bring it back to exactly 0.
        assertTrue(image.offsetY < 0);
        run.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0, image.offsetY, 0);
        run.key(KeyEvent.KEYCODE_BACK);
        shown(PageType.PAGETYPE_INFO);
        run.key(KeyEvent.KEYCODE_BACK);
        shownTitle();

        run.tap(435, 25);
        shown(PageType.PAGETYPE_INFO);
        run.tap(150, 290);
        shown(PageType.PAGETYPE_OM);
        run.key(KeyEvent.KEYCODE_BACK);
        shown(PageType.PAGETYPE_INFO);
        run.key(KeyEvent.KEYCODE_BACK);
        shownTitle();
        run.tap(75, 25);
        shown(PageType.PAGETYPE_APPS);
        run.key(KeyEvent.KEYCODE_BACK);
        shownTitle();
        // Back on every other page only stepped back; on the title it finishes the activity.
        assertFalse(run.activity.isFinishing());
        run.key(KeyEvent.KEYCODE_BACK);
        assertTrue(run.activity.isFinishing());
    }

    /**
     * Leaving the app stops every sound of the book: the title's voice and narration pause
     * where they are, the page's music stops; coming back resumes them and starts that music again.
     */
    @Test
    public void leavingPausesTheSoundAndComingBackResumesIt() throws Exception {
        run = BookRun.start();
        // The title's voice is found through ReaderState.titleKey; its position must be unchanged
        // after pause and resume.
        run.until("the title's voice", () -> playing() != null);
        MediaPlayer voice = playing();
        run.controller.pause();
        assertFalse(voice.isPlaying());
        int position = voice.getCurrentPosition();
        // Frames run while the activity is paused must not move the position.
        run.frames(500);
        run.controller.resume();
        assertTrue(voice.isPlaying());
        assertEquals(position, voice.getCurrentPosition());

        // 8 s lets the title settle so its music is playing for the first leave-and-return.
        run.frames(8000);
        leaveAndComeBack("title_music");
        run.frames(3000);
        run.tap(435, 25);
        shown(PageType.PAGETYPE_INFO);
        leaveAndComeBack("info_music");
        run.tap(50, 290);
        shownTitle();
        run.tap(85, 252);
        run.until("the narration", () -> BookRun.playing("p1"));
        leaveAndComeBack("p1");
    }

    /**
     * The pause rules: each paused track comes back where it was left, and a resumable track without
     * a player is passed over; on the monitored device a sound whose player can't be made is not
     * loaded.
     */
    @Test
    public void eachTrackComesBackWhereItWasLeft() throws Exception {
        run = BookRun.start();
        // p1 is started through SoundManager, while p2 is loaded directly and added to the list,
        // so the pause covers both kinds of track.
        SoundManager.playSoundOfType("p1", 1f, 2);
        SoundManager.resumePaused();
        run.frames(600);
        SoundTrack second = new SoundTrack();
        assertTrue(second.load("p2", 2, false));
        SoundManager.tracks.add(second);
        second.player.start();
        run.frames(300);
        SoundTrack first = null;
        for (Object t : SoundManager.tracks) {
            first = "p1".equals(((SoundTrack) t).resourceName) ? (SoundTrack) t : first;
        }
        // The positions differ (p1 has run longer than p2), so each must come back to its own; 100
        // ms of frames later both are 100 ms further on, within 50 ms.
        int[] left = {first.player.getCurrentPosition(), second.player.getCurrentPosition()};
        assertNotEquals(left[0], left[1]);
        run.controller.pause();
        run.controller.resume();
        run.frames(100);
        assertEquals(left[0] + 100, first.player.getCurrentPosition(), 50);
        assertEquals(left[1] + 100, second.player.getCurrentPosition(), 50);
        SoundTrack none = new SoundTrack();
        // A track with state 2 and no loaded player: resumePaused must pass it over without
        // throwing.
        none.state = 2;
        SoundManager.tracks.add(none);
        SoundManager.resumePaused();

        // Robolectric throws this IOException whenever a player's source is set to a_p3.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://"
                + run.activity.getPackageName() + "/" + R.raw.a_p3), new IOException("no player"));
        // The model string is set to the one load checks for, and reset in finally since it is a
        // static.
        ReaderState.deviceModel = "NOOKcolor";
        try {
            assertFalse(new SoundTrack().load("p3", 4, false));
        } finally {
            ReaderState.deviceModel = "";
        }
    }

    /** A scheduled sound with a delay of its own ("2!p3": two seconds) waits that long. */
    @Test
    public void aScheduledSoundWaitsItsOwnDelayInSeconds() throws Exception {
        run = BookRun.start();
        // After 1 s of real time p3 must still be silent; until then allows up to 60 s for it to
        // start.
        SoundManager.playScriptOfType("100|0|254|0|2!p3", 5);
        run.wait(1000);
        assertFalse(BookRun.playing("p3"));
        run.until("p3 after its delay", () -> BookRun.playing("p3"));
    }

    /** Leaves the app while the sound plays: nothing plays until it comes back, then the sound again. */
    private void leaveAndComeBack(String sound) {
        assertTrue(BookRun.playing(sound));
        run.controller.pause();
        // Waits real time for every track to stop, then 500 ms more to confirm none starts again
        // while the app is away.
        run.until("no sound while left", () -> !BookRun.playing(null));
        run.frames(500);
        assertFalse(BookRun.playing(null));
        run.controller.resume();
        run.until(sound + " again", () -> BookRun.playing(sound));
    }

    /** The player of the title's voice while it plays, or null. */
    private static MediaPlayer playing() {
        for (Object t : SoundManager.tracks) {
            // The title's voice is the track named by ReaderState.titleKey; only a playing one is
            // returned.
            if (ReaderState.titleKey.equals(((SoundTrack) t).resourceName) && ((SoundTrack) t).player.isPlaying()) {
                return ((SoundTrack) t).player;
            }
        }
        return null;
    }
}
