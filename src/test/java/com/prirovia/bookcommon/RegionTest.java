/*
 * Checks tap regions, tally regions, store links and overlays on story pages opened with no
 * narration, so any sound heard comes from a tap. Screens are drawn with run.draw and judged by
 * counting pixels of an exact colour. The tally is read from BookPager.tally, which the restart
 * test shows outlives a destroyed activity. Some tests set ReaderState fields and restore them in
 * finally, and the last test drives ScoreTracker on its own.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** A tap on a region plays its sound and zooms its word tile; tally regions count finds, kept over a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class RegionTest {
    /** The bird region's tile fill and the text's highlight colour (book.json). */
    private static final int TILE = 0xffcc00;
    private static final int HIGHLIGHT = 0xffdd00;

    /**
     * Matches the low 24 bits exactly, ignoring alpha, over the whole screen; unlike
     * ReadingJobsTest.highlighted it has no tolerance, so blended edge pixels are missed.
     */
    private static int pixels(Bitmap screen, int rgb) {
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                n += (screen.getPixel(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Read it myself, then forward swipes to the given pane (1: page 1's second pane, 2: page 2, 3: page 3). */
    private static BookRun readItMyself(int swipes) throws Exception {
        BookRun run = BookRun.title();
        run.tap(240, 252);
        // 2000 frames after opening and after each swipe let the turn end before the next step.
        run.frames(2000);
        for (int i = 0; i < swipes; i++) {
            run.swipe(400, 100, 160);
            run.frames(2000);
        }
        return run;
    }

    @Test
    public void regionTapPlaysItsSoundAndZoomsItsWordTile() throws Exception {
        BookRun run = readItMyself(1);
        // Before any tap, neither the tile fill nor the highlight is on screen.
        assertEquals(0, pixels(run.draw(), TILE) + pixels(run.draw(), HIGHLIGHT));
        run.tap(305, 76);
        assertTrue(BookRun.playing("region_bird"));
        // small is the tile's size just after the tap. 600 frames later it must cover more than
        // twice as many pixels, and the text must show the highlight.
        int small = pixels(run.draw(), TILE);
        run.frames(600);
        Bitmap screen = run.draw();
        assertTrue(small > 0 && pixels(screen, TILE) > 2 * small);
        assertTrue(pixels(screen, HIGHLIGHT) > 0);
    }

    /** Page 3's star leaves out "highlight" in book.json: its tap still counts, and highlights no words. */
    @Test
    public void tallyRegionCountsAFindOnceAndKeepsItAcrossARestart() throws Exception {
        // Three forward swipes reach the page whose pageInfo.index is 3.
        BookRun run = readItMyself(3);
        run.tap(100, 120);
        assertTrue(BookRun.playing("tally_gotone"));
        // The first tap on the star counts one find and plays tally_gotone, with the region's own
        // sound to follow.
        assertEquals(1, BookPager.tally.scoreFor("star"));
        run.until("the region's own sound", () -> BookRun.playing("region_star"));
        run.frames(5000);
        // After 5000 more frames the page must still be the same one.
        assertEquals(3, ((StoryPageView) run.page()).currentPage.pageInfo.index);
        // A second tap on a region already counted plays no tally sound and leaves the score at 1.
        run.tap(100, 120);
        assertFalse(BookRun.playing("tally_gotone"));
        assertEquals(1, BookPager.tally.scoreFor("star"));

        // The activity is stopped and destroyed and a new run opened. The score of 1 stays, since
        // it lives in BookPager.tally, and a fresh tap is still not counted.
        run.controller.pause().stop().destroy();
        run = readItMyself(3);
        assertEquals(1, BookPager.tally.scoreFor("star"));
        run.tap(100, 120);
        assertFalse(BookRun.playing("tally_gotone"));
        assertEquals(1, BookPager.tally.scoreFor("star"));
    }

    /** A tap on a story-page overlay with a link hands it to the store: a target as its product, a label as a search. */
    @Test
    public void overlayLinksHandOffToTheStore() throws Exception {
        BookRun run = readItMyself(0);
        run.tap(420, 50);
        // The first pane's overlay at this point has a target, handed off as a market details
        // link.
        assertEquals("market://details?id=com.prirovia.sunbook", run.handedOff().getDataString());
        run.swipe(400, 100, 160);
        run.frames(2000);
        run.swipe(400, 100, 160);
        run.frames(2000);
        run.swipe(400, 100, 160);
        run.frames(2000);
        // After three more swipes the overlay here has a label, handed off as a search link.
        run.tap(410, 60);
        assertEquals("market://search?q=winter tales", run.handedOff().getDataString());
    }

    /**
     * A region's highlight phrase is found only whole: one that runs past the last word selects
     * nothing; the words that a tile selected are released when it ends, whatever their index.
     */
    @Test
    public void aHighlightIsFoundOnlyWholeAndReleasedWhenItsTileEnds() throws Exception {
        BookRun run = readItMyself(1);
        PageRenderer text = ((StoryPageView) run.page()).bookState;
        // last is the final sprite's word, so the phrase last + " again" runs past the end of the
        // text and must select nothing, though the region's sound still plays.
        String last = ((ZoomAnimation) text.sprites.get(text.sprites.size() - 1)).word;
        ((PageElement) ((StoryPageView) run.page()).currentPage.pageInfo.regions.get(0)).highlight = last + " again";
        run.tap(305, 76);
        assertTrue(BookRun.playing("region_bird"));
        assertTrue(text.selectedIndices.isEmpty());

        // A bare PageRenderer with selections 300 and 5 shows removal goes by value: removing
        // [300] leaves [5] and a count of 1.
        PageRenderer words = new PageRenderer();
        words.selectedIndices.add(300);
        words.selectedIndices.add(5);
        words.selectedCount = 2;
        words.removeSelection(new ArrayList<>(List.of(300)));
        assertEquals(List.of(5), words.selectedIndices);
        assertEquals(1, words.selectedCount);
    }

    /** Each tally tap's delayed region sound replaces the last one's, and none plays once the page has gone. */
    @Test
    public void tallyRegionSoundsDoNotOutliveTheirPage() throws Exception {
        // These fields are static, so the finally puts back false and 1 for the tests that follow.
        ReaderState.isTwoPage = true;
        ReaderState.tallyDelay = 4;
        try {
            BookRun run = readItMyself(3);
            // Two taps in a row; each tap's delayed region sound replaces the last one's.
            run.tap(100, 120);
            run.tap(100, 120);
            assertTrue(BookRun.playing("tally_gotone"));
            // A swipe from 100 to 400 goes back a page; the wait is for page index 2 alone in the
            // pager.
            run.swipe(100, 400, 160);
            run.until("page 3 gone", () -> ((StoryPageView) run.page()).currentPage.pageInfo.index == 2
                    && run.activity.pager.getChildCount() == 1);
            // For the next five seconds of wall-clock time, region_star must not play.
            long end = System.nanoTime() + 5_000_000_000L;
            while (System.nanoTime() < end) {
                assertFalse(BookRun.playing("region_star"));
                run.wait(BookRun.FRAME_MS);
            }
        } finally {
            ReaderState.isTwoPage = false;
            ReaderState.tallyDelay = 1;
        }
    }

    /** A pane with a fixed overlay before its linked one draws the fixed one and turns. */
    @Test
    public void aFixedOverlayBesideALinkedOneDrawsAndTurns() throws Exception {
        BookRun run = BookRun.title();
        BookPage pane = (BookPage) run.activity.pager.book.subbooks.get(0).get(0).panes.get(0);
        PaneOverlay fixed = pane.addOverlay();
        // The new overlay is taken as the last hotspot, and moving it to index 0 puts it before
        // the pane's linked overlay.
        pane.hotspots.add(0, pane.hotspots.remove(pane.hotspots.size() - 1));
        fixed.image = "images/overlay_sun.png";
        fixed.fixed = true;
        fixed.shape.topLeft.set(20, 100);
        fixed.shape.topRight.set(80, 160);
        run.tap(240, 252);
        run.frames(2000);
        // A pixel inside the fixed overlay's corners must differ from one below them, so the fixed
        // image is drawn.
        assertNotEquals(run.draw().getPixel(50, 190), run.draw().getPixel(50, 130));
        run.swipe(400, 100, 160);
        run.frames(2000);
        // The pane must still turn forward, to index 1, with the fixed overlay in place.
        assertEquals(1, ((StoryPageView) run.page()).currentPage.index);
    }

    /** ScoreTracker as BookPager uses it: one registration per tally region, keyed by page index and tally name. */
    @Test
    public void tallyCountsEachRegionOnceAndAddsUpByName() {
        ScoreTracker tally = new ScoreTracker();
        tally.register(2, 1, 1, "star1");
        tally.register(3, 1, 1, "star2");
        // The repeated registration of star2 on page 3 counts only once.
        tally.register(3, 1, 1, "star2");
        tally.register(4, 1, 1, "star2");
        // markFound returns the name's running count for a new find. It returns 0 for a repeat or
        // for a page where the name is not registered, as star1 on page 3 shows.
        assertEquals(1, tally.markFound("star1", 2));
        assertEquals(0, tally.markFound("star1", 2));
        assertEquals(0, tally.markFound("star1", 3));
        assertEquals(1, tally.markFound("star2", 4));
        // star2 found on page 4, then page 3, gives 1 and then 2.
        assertEquals(2, tally.markFound("star2", 3));
        assertEquals(0, tally.markFound("star2", 3));
        // scoreFor("star") gives 3, counting star1's 1 and star2's 2; scoreFor("star2") gives only
        // its own 2, and computeTotal also gives 3.
        assertEquals(3, tally.scoreFor("star"));
        assertEquals(2, tally.scoreFor("star2"));
        assertEquals(3, tally.computeTotal());
        assertFalse(tally.complete);
    }
}
