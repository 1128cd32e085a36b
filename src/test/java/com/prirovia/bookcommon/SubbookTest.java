/*
 * Taps the title's sub-book and Sing to me buttons through BookRun, then checks the page shown,
 * ReaderState's selection and the BookData preferences. The last test calls
 * BookPager.selectSubbook directly, with seeded preferences and a seeded score, to check that
 * switching stores and restores state per sub-book index. ReaderState and BookPager.tally are
 * static fields, read by class name across the whole run.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A sub-book button selects that sub-book for Read to me; Sing to me reads its song layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class SubbookTest {
    /**
     * The cast throws ClassCastException when the title or any other non-story page is shown,
     * which fails the test.
     */
    private static PageInfo shownPage(BookRun run) {
        return ((StoryPageView) run.page()).currentPage.pageInfo;
    }

    private static SharedPreferences prefs(BookRun run) {
        // Mode 0 is MODE_PRIVATE; reading the app's own BookData file shows what the app saved.
        return run.activity.getSharedPreferences("BookData", 0);
    }

    @Test
    public void subbookButtonSelectsTheSubbookThatReadToMeOpens() throws Exception {
        BookRun run = BookRun.title();
        // This title spot selects sub-book 1, whose sounds carry the b_ prefix.
        run.tap(75, 122);
        run.frames(3000);
        assertEquals("b_", ReaderState.soundPrefixes.get(ReaderState.selectedIndex));
        // This is the Read to me spot; assertSame below needs the very page object that is
        // sub-book 1's first page.
        run.tap(85, 252);
        run.frames(2000);
        assertSame(run.activity.pager.book.subbooks.get(1).get(0), shownPage(run));
        // Waiting until b_p1 plays lets the narration run before the keys are read.
        run.until("Story 2 read", () -> BookRun.playing("b_p1"));
        // Only sub-book 1 gains a resume page (0); nothing is written under index 0.
        assertEquals(0, prefs(run).getInt("SUBBOOK_RESUME_PAGE_1", -1));
        assertFalse(prefs(run).contains("SUBBOOK_RESUME_PAGE_0"));
        assertEquals(1, BookPager.tally.saveSlot);
    }

    @Test
    public void singToMeReadsTheSongAndTheTitleThenReadsTheSubbookAgain() throws Exception {
        BookRun run = BookRun.title();
        // The Sing to me spot opens the first page of song layer 0.
        run.tap(395, 170);
        run.frames(2000);
        assertSame(run.activity.pager.book.layers.get(0).get(0), shownPage(run));
        run.until("the song sung", () -> BookRun.playing("song1"));
        // Singing writes no resume page for sub-book 0.
        assertFalse(prefs(run).contains("SUBBOOK_RESUME_PAGE_0"));
        // After the song, a swipe and three seconds of frames bring back the title; Read to me
        // then opens sub-book 0 rather than the song layer.
        run.swipe(400, 100, 160);
        run.frames(3000);
        assertTrue(run.page() instanceof ButtonOverlayView);
        run.tap(85, 252);
        run.frames(2000);
        assertSame(run.activity.pager.book.subbooks.get(0).get(0), shownPage(run));
    }

    /** Each sub-book's resume position and finds live under its own index (SUBBOOK_RESUME_*_n, SCORES_n_*). */
    @Test
    public void eachSubbookKeepsItsOwnResumeAndScoreKeys() throws Exception {
        BookRun run = BookRun.start();
        BookPager pager = run.activity.pager;
        // commit writes synchronously, so sub-book 0's saved page 2 is in place before any switch
        // happens.
        prefs(run).edit().putInt("SUBBOOK_RESUME_PAGE_0", 2).putInt("SUBBOOK_RESUME_SUBPAGE_0", 0).commit();
        BookPager.tally.markFound("star1", 2);
        ReaderState.selectedIndex = 1;
        pager.selectSubbook(1);
        // Switching to index 1 saves sub-book 0's score of 1 under SCORES_0_0 and loads index 1,
        // which has no resume key (-1) and no finds (0).
        assertEquals(1, prefs(run).getInt("SCORES_0_0", 0));
        assertEquals(-1, pager.resumeState.pageIndex);
        assertEquals(0, BookPager.tally.scoreFor("star"));
        // Switching back reads sub-book 0's keys again, which restores page 2 and the score of 1.
        ReaderState.selectedIndex = 0;
        pager.selectSubbook(0);
        assertEquals(2, pager.resumeState.pageIndex);
        assertEquals(1, BookPager.tally.scoreFor("star"));
    }
}
