package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J8: a tap on a region plays its sound and zooms its word tile; tally regions count finds, kept over a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class RegionTest {
    /** The bird region's tile fill and the text's highlight colour (book.json). */
    private static final int TILE = 0xffcc00;
    private static final int HIGHLIGHT = 0xffdd00;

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
        assertEquals(0, pixels(run.draw(), TILE) + pixels(run.draw(), HIGHLIGHT));
        run.tap(305, 76);
        assertTrue(BookRun.playing("region_bird"));
        int small = pixels(run.draw(), TILE);
        run.frames(600);
        Bitmap screen = run.draw();
        assertTrue(small > 0 && pixels(screen, TILE) > 2 * small);
        assertTrue(pixels(screen, HIGHLIGHT) > 0);
    }

    /** Page 3's star leaves out "highlight" in book.json: its tap still counts, and highlights no words. */
    @Test
    public void tallyRegionCountsAFindOnceAndKeepsItAcrossARestart() throws Exception {
        BookRun run = readItMyself(3);
        run.tap(100, 120);
        assertTrue(BookRun.playing("tally_gotone"));
        assertEquals(1, BookPager.tally.scoreFor("star"));
        run.until("the region's own sound", () -> BookRun.playing("region_star"));
        run.frames(5000);
        assertEquals(3, ((BookPageView2) run.page()).currentPage.pageEffect.index);
        run.tap(100, 120);
        assertFalse(BookRun.playing("tally_gotone"));
        assertEquals(1, BookPager.tally.scoreFor("star"));

        run.controller.pause().stop().destroy();
        run = readItMyself(3);
        assertEquals(1, BookPager.tally.scoreFor("star"));
        run.tap(100, 120);
        assertFalse(BookRun.playing("tally_gotone"));
        assertEquals(1, BookPager.tally.scoreFor("star"));
    }

    /** J22: a tap on a story-page overlay with a link hands it to the store: a target as its product, a label as a search. */
    @Test
    public void overlayLinksHandOffToTheStore() throws Exception {
        BookRun run = readItMyself(0);
        run.tap(420, 50);
        assertEquals("market://details?id=com.prirovia.sunbook", run.handedOff().getDataString());
        run.swipe(400, 100, 160);
        run.frames(2000);
        run.swipe(400, 100, 160);
        run.frames(2000);
        run.swipe(400, 100, 160);
        run.frames(2000);
        run.tap(410, 60);
        assertEquals("market://search?q=winter tales", run.handedOff().getDataString());
    }

    /** ScoreTracker as BookPager uses it: one registration per tally region, keyed by page index and tally name. */
    @Test
    public void tallyCountsEachRegionOnceAndAddsUpByName() {
        ScoreTracker tally = new ScoreTracker();
        tally.register(2, 1, 1, "star1");
        tally.register(3, 1, 1, "star2");
        tally.register(3, 1, 1, "star2");
        tally.register(4, 1, 1, "star2");
        assertEquals(1, tally.markFound("star1", 2));
        assertEquals(0, tally.markFound("star1", 2));
        assertEquals(0, tally.markFound("star1", 3));
        assertEquals(1, tally.markFound("star2", 4));
        assertEquals(2, tally.markFound("star2", 3));
        assertEquals(0, tally.markFound("star2", 3));
        assertEquals(3, tally.scoreFor("star"));
        assertEquals(2, tally.scoreFor("star2"));
        assertEquals(3, tally.computeTotal());
        assertFalse(tally.complete);
    }
}
