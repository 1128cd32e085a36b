/*
 * Measures motion by counting the pixels that differ between two drawings taken frames apart,
 * skipping any pixel inside the given boxes. The single test walks from the title through page 1's
 * two panes to page 2, and each count depends on the page that the previous tap or swipe left on
 * screen, so its steps must keep their order.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The title (book.json's title snow), page 1's second pane and page 2, which configure snow, draw flakes that move. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class SnowTest {
    /** Pixels that change over a fifth of a second of frames, outside the given boxes. */
    private static int moved(BookRun run, List<Rect> outside) {
        // The first drawing is copied into its own immutable bitmap, so the comparison still has
        // it even if draw() returns a bitmap that is later drawn into again.
        Bitmap before = run.draw().copy(Bitmap.Config.ARGB_8888, false);
        run.frames(200);
        Bitmap after = run.draw();
        int n = 0;
        for (int y = 0; y < after.getHeight(); y++) {
            for (int x = 0; x < after.getWidth(); x++) {
                boolean hidden = false;
                for (Rect box : outside) {
                    // With |= a pixel inside any one of the boxes is skipped; an empty list counts
                    // every pixel on the screen.
                    hidden |= box.contains(x, y);
                }
                n += !hidden && before.getPixel(x, y) != after.getPixel(x, y) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void titleAndSnowyPageDrawFallingFlakes() throws Exception {
        BookRun run = BookRun.title();
        // The title's buttons (some swing or pulse) are left out: what moves around them is snow.
        List<Rect> buttons = new ArrayList<>();
        for (Object point : run.activity.pager.book.title.buttons) {
            AnimationState button = (AnimationState) point;
            // Only buttons that have an action are masked; buttons with BUTTONACTION_NONE stay in
            // the count.
            if (button.action != ButtonAction.BUTTONACTION_NONE) {
                Rect box = new Rect(button.bounds);
                // A negative inset grows the box by 12 pixels on every side, so bounds of 100 by
                // 40 become 124 by 64, which also covers motion just past a button's edges.
                box.inset(-12, -12);
                buttons.add(box);
            }
        }
        assertTrue(moved(run, buttons) > 0);
        // The tap and two seconds of frames are expected to leave page 1's first pane shown, and
        // the next count checks that pane.
        run.tap(240, 252);
        run.frames(2000);
        // Page 1's second pane has a snow of its own over its top left; its first pane has none.
        List<Rect> outsidePaneSnow = List.of(new Rect(280, 0, 480, 320), new Rect(0, 200, 480, 320));
        assertEquals(0, moved(run, outsidePaneSnow));
        // The swipe and two seconds of frames bring up the second pane, where that same region
        // must now change.
        run.swipe(400, 100, 160);
        run.frames(2000);
        assertTrue(moved(run, outsidePaneSnow) > 0);
        run.swipe(400, 100, 160);
        run.frames(2000);
        // Read it myself on page 2: no narration, camera or hint moves; only its snow does.
        assertTrue(moved(run, new ArrayList<>()) > 0);
    }
}
