/*
 * Drives the book app from its title screen through a BookRun harness. It taps, swipes and presses
 * dialog buttons at fixed points, then polls with until to check the page shown, the sounds
 * playing, and how the text's ZoomAnimation words grow and light up. The static helpers read the
 * current StoryPageView, its PageRenderer and its position, so assertions can name a place as
 * "page/pane" or "title"; ReadingRulesTest reuses them. Each test starts from a fresh
 * BookRun.title(), and the tap points rely on the landscape 480x320 dp mdpi screen set by the
 * Config qualifiers.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Read to me, Read it myself, Auto play and Resume, run from the title as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ReadingJobsTest {
    /**
     * Exact message of the resume dialog: press and dialog are given it to pick that dialog, so it
     * has to match the app's text word for word.
     */
    static final String RESUME = "Would you like to resume where you left off?";
    /**
     * Message of the confirmation that the Auto play button raises before the book starts.
     */
    static final String AUTO = "Auto play is self-running.";

    /**
     * Null whenever the pager shows something other than a StoryPageView, such as the title; at
     * turns that null into "title".
     */
    static StoryPageView story(BookRun run) {
        return run.page() instanceof StoryPageView ? (StoryPageView) run.page() : null;
    }

    /** A story page on its own, its turn and camera move done. */
    static boolean settled(BookRun run) {
        // Also needs the pager to hold a single child, so a page still sharing the pager with
        // another view is not treated as settled; tests wait on this before swiping or tapping the
        // return corner.
        return story(run) != null && story(run).transitionDone && !story(run).isSliding
                && run.activity.pager.getChildCount() == 1;
    }

    /**
     * sequenceIndices holds positions into sprites, so i counts words in reading order, not sprite
     * order; on the title story(run) is null and this throws a NullPointerException.
     */
    static ZoomAnimation word(BookRun run, int i) {
        PageRenderer text = story(run).bookState;
        return (ZoomAnimation) text.sprites.get((Integer) text.sequenceIndices.get(i));
    }

    /**
     * For example, the second pane of the first page reads "0/1", and the tests compare these
     * strings with equals.
     */
    static String at(BookRun run) {
        StoryPageView page = story(run);
        return page == null ? "title" : page.currentPosition.pageIndex + "/" + page.currentPosition.paneIndex;
    }

    /** Pixels of the run's highlight colour (#ffdd00) inside the area on screen. */
    static int highlighted(Bitmap screen, RectF area) {
        int n = 0;
        for (int x = (int) area.left; x < (int) area.right; x++) {
            for (int y = (int) area.top; y < (int) area.bottom; y++) {
                int c = screen.getPixel(x, y);
                // A tolerance, not an exact match, so blended pixels still count: #ffdd00 is red
                // 255, green 221, blue 0, which passes red > 230, 200 < green < 240 and blue < 40.
                // The area is cut to ints, and its right and bottom edges are left out.
                n += Color.red(c) > 230 && Color.green(c) > 200 && Color.green(c) < 240 && Color.blue(c) < 40 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void readToMeNarratesPageOneAndHighlightsEachWordInTurn() throws Exception {
        BookRun run = BookRun.title();
        // This tap opens the book at pane 0/0, with narration still to come.
        run.tap(85, 252);
        assertEquals("0/0", at(run));
        assertFalse("narration waits for the pane's delay", story(run).bookState.playing);
        int words = story(run).bookState.sequenceIndices.size();
        // seen marks a word that has started zooming, and lit marks one seen zooming with over 30
        // highlight pixels. grown keeps the largest zoom factor met. heard is an array so the
        // lambda can set it.
        boolean[] seen = new boolean[words];
        boolean[] lit = new boolean[words];
        float[] grown = new float[words];
        boolean[] heard = {false};
        run.until("each word highlighted in turn while p1 plays", () -> {
            heard[0] |= BookRun.playing("p1");
            for (int i = 0; i < words; i++) {
                ZoomAnimation w = word(run, i);
                grown[i] = Math.max(grown[i], w.zoomFactor.x);
                // On the first frame a word is seen zooming, no later word may have a zoomInTask
                // yet, which shows words start in order; the !seen[i] guard keeps the check to
                // that first frame.
                for (int j = i + 1; j < words && w.isZooming && !seen[i]; j++) {
                    assertNull("word " + j + " starts after word " + i, word(run, j).zoomInTask);
                }
                seen[i] |= w.isZooming;
                lit[i] |= w.isZooming && highlighted(run.draw(), w.area) > 30;
            }
            // The poll ends only once the last word has been lit and narration has stopped.
            return lit[words - 1] && !story(run).bookState.playing;
        });
        assertTrue(heard[0]);
        for (int i = 0; i < words; i++) {
            assertTrue("word " + i + " shown in the highlight colour", lit[i]);
            assertTrue("word " + i + " grows", grown[i] > 1.05f);
            // After narration every word is back at exactly 1.0, so no zoom is left part-way.
            assertEquals(1.0f, word(run, i).zoomFactor.x, 0.0f);
        }
    }

    @Test
    public void readItMyselfReadsOnlyWhenAsked() throws Exception {
        BookRun run = BookRun.title();
        // This tap opens the book with no narration, so the text stays silent until touched.
        run.tap(240, 252);
        PageRenderer text = story(run).bookState;
        // 3000 ms counts as well past the pane's delay; by then neither the playing flag nor the
        // p1 sound may be on.
        run.until("text shown well past the pane's delay", () -> text.animVisible && text.elapsedMs > 3000);
        assertFalse(text.playing || BookRun.playing("p1"));

        ZoomAnimation upon = word(run, 1);
        // A tap on the centre of word 1 plays only that word's sound, word_upon, and leaves
        // narration off.
        run.tap(upon.area.centerX(), upon.area.centerY());
        assertTrue("a tap on a word plays its sound", BookRun.playing("word_upon"));
        float[] grown = {1};
        run.until("the word grows and shrinks back", () -> {
            grown[0] = Math.max(grown[0], upon.zoomFactor.x);
            // Finishes once the word has grown past 1.05 and come back to exactly 1.0 with its
            // zoom ended.
            return grown[0] > 1.05f && upon.zoomFactor.x == 1.0f && !upon.isZooming;
        });
        assertFalse(text.playing);

        // A held press, not a tap: p1 has to start while the finger is still down.
        run.touch(MotionEvent.ACTION_DOWN, 120, 275);
        run.until("a long press reads the text", () -> BookRun.playing("p1"));
        run.frames((int) ReaderState.turnDuration);
        // Lifting after holding for turnDuration frames must not end the reading, as word 3 later
        // zooms.
        run.touch(MotionEvent.ACTION_UP, 120, 275);
        run.until("its words highlighted", () -> word(run, 3).isZooming);
    }

    @Test
    public void readItMyselfWithoutWordTapsTapStartsAndStopsTheReading() throws Exception {
        BookRun run = BookRun.title();
        // With wordTaps off, a tap on the text starts or stops the whole narration instead of
        // playing one word.
        ReaderState.wordTaps = false;
        run.tap(240, 252);
        PageRenderer text = story(run).bookState;
        run.until("text shown well past the pane's delay", () -> text.animVisible && text.elapsedMs > 3000);
        assertFalse(text.playing);

        run.tap(300, 275);
        assertTrue(BookRun.playing("p1"));
        run.until("its words highlighted", () -> word(run, 1).isZooming);
        run.tap(300, 275);
        assertFalse(text.playing);
        // Stopping clears playing at once, while the p1 sound is only waited out as it fades.
        run.until("the narration fades out", () -> !BookRun.playing("p1"));
    }

    @Test
    public void autoPlayAsksThenReadsAndTurnsEveryPageBackToTheTitle() throws Exception {
        BookRun run = BookRun.title();
        run.tap(395, 252);
        assertNotNull(BookRun.dialog(AUTO));
        // NEGATIVE leaves the app on the title; the second try takes POSITIVE and starts at 0/0.
        run.press(AUTO, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("title", at(run));

        run.tap(395, 252);
        run.press(AUTO, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0/0", at(run));
        run.until("page 1 narrated", () -> BookRun.playing("p1"));
        // With no input the page timer moves through 0/1, 1/0 and 2/0, so the book has three
        // pages, the first with two panes.
        for (String next : new String[] {"0/1", "1/0", "2/0"}) {
            run.until("the page timer turns to " + next, () -> next.equals(at(run)));
        }
        run.until("the last page narrated", () -> BookRun.playing("p3"));
        run.until("the title after the last page", () -> "title".equals(at(run)));
        // Reaching the end removes SUBBOOK_RESUME_PAGE_0 from the BookData preferences, so the
        // next start offers no resume.
        assertFalse("the ended book has no saved place",
                run.activity.getSharedPreferences("BookData", 0).contains("SUBBOOK_RESUME_PAGE_0"));
    }

    @Test
    public void resumeOffersTheSavedPaneAndEachAnswerDoesWhatItSays() throws Exception {
        BookRun run = BookRun.title();
        run.tap(85, 252);
        run.until("page 1 settled", () -> settled(run));
        // A swipe from 400 to 100 moves forward to 0/1, which becomes the saved place.
        run.swipe(400, 100, 150);
        assertEquals("0/1", at(run));
        toTitle(run);

        run.tap(85, 252);
        // Each answer is checked in turn: NEGATIVE stays on the title, POSITIVE opens the saved
        // pane 0/1 and reads p1b, and NEUTRAL starts over at 0/0.
        run.press(RESUME, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("title", at(run));
        run.tap(85, 252);
        run.press(RESUME, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0/1", at(run));
        run.until("its text read", () -> BookRun.playing("p1b"));

        toTitle(run);
        run.tap(85, 252);
        run.press(RESUME, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("0/0", at(run));
    }

    /** The story page's return corner, then OK. */
    static void toTitle(BookRun run) {
        // Waiting for a settled page first keeps the corner tap from landing while a turn is under
        // way.
        run.until("the page settled", () -> settled(run));
        run.tap(20, 20);
        run.press("Return to Main Menu?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("title", at(run));
        // Lets the title run on for 2000 frames before the caller's next tap.
        run.frames(2000);
    }
}
