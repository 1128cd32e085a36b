/*
 * Reaches the settled title through BookRun and corrupts one value of the loaded book in memory.
 * It then taps the title button at (85, 252) that opens page 1, so the page is built from the
 * corrupted value. One test checks the error dialog's title and message and that the page still
 * plays its narration after OK. The other checks that OK on the out-of-memory dialog kills the
 * process, as Robolectric's ShadowProcess records.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

/** A missing image shows "Image File Not Found"; a page bitmap that can't be made shows "Out of Memory". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ErrorDialogTest {
    @Test
    public void missingHotspotImageShowsImageFileNotFoundAndThePageReadsOn() throws Exception {
        BookRun run = BookRun.title();
        // The sun that follows page 1's camera goes missing from the book.
        BookPage pane = (BookPage) run.activity.pager.book.subbooks.get(0).get(0).panes.get(0);
        ((PaneOverlay) pane.hotspots.get(0)).image = "images/missing.png";
        run.tap(85, 252);
        assertNotNull(BookRun.dialog("Image File Not Found"));
        // The message is exactly the path that failed to load.
        assertEquals("images/missing.png",
                String.valueOf(Shadows.shadowOf(BookRun.dialog("Image File Not Found")).getMessage()));
        run.press("Image File Not Found", DialogInterface.BUTTON_POSITIVE);
        assertNull(BookRun.dialog("Image File Not Found"));
        // After OK the page is not abandoned: its narration a_p1 must start.
        run.until("page 1 read on", () -> BookRun.playing("p1"));
    }

    @Test
    public void pageBitmapThatCannotBeMadeShowsOutOfMemoryAndOkEndsTheApp() throws Exception {
        BookRun run = BookRun.title();
        // No bitmap of page 1 can be made: neither its image nor the fallback name has one.
        run.activity.pager.book.subbooks.get(0).get(0).pageName = "images/missing.png";
        // A %d name format that, filled with any number, names no asset either.
        ReaderState.imagePattern = "missing%d.png";
        run.tap(85, 252);
        assertNotNull(BookRun.dialog("Out of Memory"));
        run.press("Out of Memory", DialogInterface.BUTTON_POSITIVE);
        // OK kills the app's own process, which Robolectric records instead of exiting.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
