/*
 * Checks the rules behind narration: when each word is highlighted and for how long, how word
 * groups share a sound and a zoom, and how resume keys are stored. The tests change the loaded
 * book's first pane in memory before opening it, then step frames and read word zoom state and the
 * BookData preferences. They reuse ReadingJobsTest's helpers story, word, settled and at, under
 * the same screen qualifiers, so the same tap points apply.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The rules under the reading jobs: word timing from the text's timings, word groups, and the resume keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ReadingRulesTest {

    static TextBlock firstPane(BookRun run) {
        // Pane 0 of page 0 of sub-book 0; the tests edit its timings or wordGroups before tapping
        // into the book.
        return ((BookPage) run.activity.pager.book.subbooks.get(0).get(0).panes.get(0)).text;
    }

    @Test
    public void eachWordIsHighlightedFromItsTimeUntilTheNextLaterTime() throws Exception {
        BookRun run = BookRun.title();
        // Times in seconds for words 0 to 4; the asserts below read them as 250, 500, 500, 1000
        // and 1500 ms.
        firstPane(run).timings.set(0, Arrays.asList(0.25f, 0.5f, 0.5f, 1.0f, 1.5f));
        run.tap(85, 252);
        PageRenderer text = ReadingJobsTest.story(run).bookState;
        // start stays -1 until a word's zoomInTask appears. begun is the uptime when playing first
        // turns true, so starts count from narration start, not from the tap.
        long[] start = {-1, -1, -1, -1};
        long[] hold = new long[4];
        long begun = -1;
        // Stops once word 3 has started, or after 1000 frames.
        for (int frame = 0; frame < 1000 && start[3] < 0; frame++) {
            run.frames(BookRun.FRAME_MS);
            long now = SystemClock.uptimeMillis();
            begun = begun < 0 && text.playing ? now : begun;
            for (int i = 0; i < 4; i++) {
                ZoomAnimation word = ReadingJobsTest.word(run, i);
                if (start[i] < 0 && word.zoomInTask != null) {
                    start[i] = now - begun;
                    hold[i] = word.zoomInTask.phaseDuration;
                }
            }
        }
        long[] due = {250, 500, 500, 1000};
        for (int i = 0; i < 4; i++) {
            // Each start must come after its due time and within two frames of it; word 0, for
            // example, in (250, 250 + 2 * FRAME_MS].
            assertTrue("word " + i + " at " + start[i], start[i] > due[i] && start[i] <= due[i] + 2 * BookRun.FRAME_MS);
        }
        assertEquals("words of one time start together", start[1], start[2]);
        // A word holds until the next later time, skipping equal ones. Word 0 holds 500 - 250 =
        // 250; words 1 and 2 both hold 1000 - 500 = 500; word 3 holds 1500 - 1000 = 500.
        assertEquals(Arrays.toString(new long[] {250, 500, 500, 500}), Arrays.toString(hold));
    }

    @Test
    public void aWordOfAGroupPlaysTheGroupSoundAndZoomsItsRange() throws Exception {
        BookRun run = BookRun.title();
        // Two group entries for the word "a". The asserts show that a tap on word 2 plays
        // word_time, not word_a or word_once, and zooms words 2 and 3 but not word 1.
        firstPane(run).wordGroups.add("a,2,once");
        firstPane(run).wordGroups.add("a,1,time,0,1");
        run.tap(240, 252);
        PageRenderer text = ReadingJobsTest.story(run).bookState;
        run.until("the text shown", () -> ReadingJobsTest.settled(run) && text.animVisible);
        ZoomAnimation a = ReadingJobsTest.word(run, 2);
        run.tap(300, a.area.centerY());
        assertTrue(BookRun.playing("word_time"));
        assertFalse(BookRun.playing("word_a") || BookRun.playing("word_once"));
        assertTrue(a.isZooming && ReadingJobsTest.word(run, 3).isZooming && !ReadingJobsTest.word(run, 1).isZooming);
        assertNotNull("the group zooms about its common centre", a.anchor);
        // Both zooming words share one anchor x, so they scale about a common centre.
        assertEquals(a.anchor.x, ReadingJobsTest.word(run, 3).anchor.x, 0f);
    }

    @Test
    public void resumeKeysAreKeptPerSubBookAndClearedWhenItEnds() throws Exception {
        BookRun run = BookRun.title();
        SharedPreferences prefs = run.activity.getSharedPreferences("BookData", 0);
        run.tap(85, 252);
        run.until("page 1 settled", () -> ReadingJobsTest.settled(run));
        // Two forward swipes go from 0/0 through 0/1 to 1/0, saved as PAGE_0 = 1 and SUBPAGE_0 =
        // 0; the key suffix is the sub-book index.
        run.swipe(400, 100, 150);
        run.until("pane 2 settled", () -> ReadingJobsTest.settled(run));
        run.swipe(400, 100, 150);
        assertEquals(1, prefs.getInt("SUBBOOK_RESUME_PAGE_0", -1));
        assertEquals(0, prefs.getInt("SUBBOOK_RESUME_SUBPAGE_0", -1));
        ReadingJobsTest.toTitle(run);

        // This title tap picks the second sub-book; the later tap at (75, 77) goes back to the
        // first.
        run.tap(75, 122);
        run.frames(1000);
        run.tap(85, 252);
        // With no saved place no resume dialog appears, and opening the sub-book saves page 0 at
        // once.
        assertNull("Story 2 has no saved place", BookRun.dialog(ReadingJobsTest.RESUME));
        assertEquals(0, prefs.getInt("SUBBOOK_RESUME_PAGE_1", -1));
        run.until("its page settled", () -> ReadingJobsTest.settled(run));
        run.swipe(400, 100, 150);
        // One swipe past its only page ends sub-book 1 and returns to the title. Only its own keys
        // are cleared; sub-book 0's saved page 1 stays.
        run.until("the title after its last page", () -> "title".equals(ReadingJobsTest.at(run)));
        assertFalse(prefs.contains("SUBBOOK_RESUME_PAGE_1") || prefs.contains("SUBBOOK_RESUME_SUBPAGE_1"));
        assertEquals(1, prefs.getInt("SUBBOOK_RESUME_PAGE_0", -1));

        run.frames(2000);
        run.tap(75, 77);
        run.frames(1000);
        run.tap(85, 252);
        run.press(ReadingJobsTest.RESUME, DialogInterface.BUTTON_POSITIVE);
        // Resuming sub-book 0 lands on 1/0, the place saved before.
        assertEquals("1/0", ReadingJobsTest.at(run));
        run.until("Story 1's page 2 read", () -> BookRun.playing("p2"));
    }
}
