/*
 * Drives one BookRun from start for a span of frames that can be set, then names the page on
 * screen and writes its drawing to a file. It asserts nothing, so it fails only when a step
 * throws.
 */
package com.prirovia.bookcommon;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start in Robolectric, the host here (README: "Start"): runs the book from the
 * licence check for a few seconds of frames, prints the page shown and saves the screen as
 * target/screen.png. Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartBook {
    @Test
    public void run() throws Exception {
        BookRun run = BookRun.start();
        // The seconds system property sets the span and defaults to 8 when it is unset or not a
        // number; frames counts milliseconds, so -Dseconds=3 runs 3000 of them.
        run.frames(Integer.getInteger("seconds", 8) * 1000);
        PageTurnLayout page = run.page();
        // The title screen and story pages are told apart by their view class; any other page is
        // reported by its pageType.
        System.out.println("Shown: " + (page instanceof ButtonOverlayView ? "the title screen"
                : page instanceof StoryPageView ? "story page " + ((StoryPageView) page).currentPage.pageInfo.index
                : page.pageType));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            run.draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
