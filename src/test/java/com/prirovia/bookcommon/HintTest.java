/*
 * Follows one run from the title through pages 1 to 3, measuring in program milliseconds how long
 * each hint takes to appear through its ReaderState flag. After each hint it swipes away and back
 * again. Each page's hint image field must then be null, showing a used hint does not return.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The swipe, tap and word hints of book.json appear after their delays and stop once used. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class HintTest {
    /** Program time, in ms, until the condition holds (checked every 100 ms, up to 12 s). */
    private static long msUntil(BookRun run, BooleanSupplier done) {
        // Measured in 100 ms steps, so a hint already shown gives 0 and the 12 s cap gives 12000
        // or a little more; both fall outside every window below.
        long start = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - start < 12000 && !done.getAsBoolean()) {
            run.frames(100);
        }
        return SystemClock.uptimeMillis() - start;
    }

    private static StoryPageView page(BookRun run) {
        return (StoryPageView) run.page();
    }

    @Test
    public void hintsAppearAfterTheirDelaysAndStopOnceUsed() throws Exception {
        BookRun run = BookRun.title();
        // (240, 252) is the title button that starts page 1 in the mode whose 4 s tap-hint wait is
        // checked below.
        run.tap(240, 252);
        // Swipe hint (page 1, pane 1): after the pane's text, narration length (2 s) and half a second.
        long ms = msUntil(run, () -> ReaderState.hintDrawn);
        // The lower bound is the rule above, 2 s plus 0.5 s; the upper one leaves room for
        // start-up and the 100 ms steps.
        assertTrue(ms + " ms", ms >= 2500 && ms < 5000);
        run.swipe(400, 100, 160);
        // Tap hint (pane 2): after 4 s in Read it myself the hand moves in for 2 s and taps the bird.
        ms = msUntil(run, () -> ReaderState.tapHintShown);
        assertTrue(ms + " ms", ms >= 6000 && ms < 9000);
        // The hand's tap plays the bird region's sound, a_region_bird.
        assertTrue(BookRun.playing("region_bird"));
        run.frames(4000);
        // Back to pane 1 and forward again: neither the swipe hint nor, on pane 2, the tap hint
        // may come back.
        run.swipe(100, 400, 160);
        run.frames(2000);
        assertNull(page(run).swipeHintImage);
        run.swipe(400, 100, 160);
        run.frames(2000);
        assertNull(page(run).tapHintImage);
        run.swipe(400, 100, 160);
        run.frames(2000);
        // These two forward swipes reach page 3.
        run.swipe(400, 100, 160);
        // Word hint (page 3): the same wait, then the hand taps a word, lifts and is done.
        ms = msUntil(run, () -> ReaderState.wordHintSeen);
        assertTrue(ms + " ms", ms >= 6000 && ms < 9000);
        // Seen comes before shown: wordHintShown is still false when the hint appears and turns
        // true 2 to 6 s later, once the hand has lifted.
        assertFalse(ReaderState.wordHintShown);
        ms = msUntil(run, () -> ReaderState.wordHintShown);
        assertTrue(ms + " ms", ms >= 2000 && ms < 6000);
        run.swipe(100, 400, 160);
        run.frames(2000);
        run.swipe(400, 100, 160);
        run.frames(2000);
        assertNull(page(run).wordHintImage);
    }
}
