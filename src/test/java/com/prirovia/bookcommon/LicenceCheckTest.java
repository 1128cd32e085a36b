/*
 * Drives LicenseCheckActivity with the licensing checker always refusing, so the outcome depends
 * only on the "grace" file in app storage. That file holds the time of the first refusal. With no
 * file the check writes one and lets the book start. With a time over a week old it shows the
 * unlicensed dialog, whose Retry, Buy, Quit and Back are tried in turn across three new check
 * activities.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The licence check at the program's start; the licensing stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LicenceCheckTest {
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    /** A fresh install's first refusal starts the grace week, which opens the book on its title. */
    @Test
    public void freshInstallReachesTheTitleThroughTheGraceWeek() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertFalse(new File(files, "grace").exists());
        BookRun run = BookRun.start();
        // The file holds the start time as decimal milliseconds; it must lie within a week of the
        // shadow clock.
        long start = Long.parseLong(new String(Files.readAllBytes(new File(files, "grace").toPath())));
        assertTrue(ShadowSystem.currentTimeMillis() - start < WEEK);
        // Nothing is written under "lcp" on this path.
        assertFalse(new File(files, "lcp").exists());
        assertTrue(LicenseCheckActivity.licensed);
        run.frames(8000);
        assertTrue(run.page() instanceof ButtonOverlayView);
        assertTrue(SoundManager.tracks.stream().anyMatch(t -> "title_music".equals(((SoundTrack) t).resourceName)
                && ((SoundTrack) t).player.isPlaying()));
        // Two pixels differing shows the title was actually drawn; each draw() repaints the same
        // bitmap before its pixel is read.
        assertTrue(run.draw().getPixel(70, 250) != run.draw().getPixel(240, 200));
    }

    /** Once the grace week is over the dialog shows: Retry checks again, Buy, Quit and Back end the check. */
    @Test
    public void expiredGraceShowsTheUnlicensedDialog() throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("grace", 0)) {
            // A start time one week and one second ago puts the install just past the grace week.
            out.write(String.valueOf(ShadowSystem.currentTimeMillis() - WEEK - 1000).getBytes());
        }
        LicenseCheckActivity check = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        AlertDialog refused = refusal(null);
        assertFalse(LicenseCheckActivity.licensed);
        // Neutral is Retry: the check runs again, and a second, different dialog must appear while
        // the activity stays open.
        refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog again = refusal(refused);
        assertNotSame(refused, again);
        assertFalse(check.isFinishing());
        // Positive is Buy: a VIEW intent to this package's store page starts, and the check
        // finishes.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = Shadows.shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.prirovia.bookcommon", store.getDataString());
        assertTrue(check.isFinishing());

        check = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        // Negative is Quit: the activity finishes with nothing started; passing the last dialog
        // keeps refusal from returning it again.
        refusal(again).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(check.isFinishing());
        assertNull(Shadows.shadowOf(check).getNextStartedActivity());

        // The latest dialog before the next activity is built, so the wait below skips it.
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        check = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        // Back on the dialog also ends the check.
        refusal(quit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(check.isFinishing());
    }

    /** Waits (real time: the checker answers on its own thread) for an unlicensed dialog other than the given one. */
    private static AlertDialog refusal(AlertDialog before) throws InterruptedException {
        String title = RuntimeEnvironment.getApplication().getString(LicenseStringIds.unlicensed_dialog_title);
        // Up to 20 s of real time, idling the looper and sleeping 10 ms between checks; the title
        // comes from the string resource, so it matches the dialog the activity shows.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
            ShadowLooper.idleMainLooper();
            AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
            if (shown != before && shown.isShowing() && title.equals(Shadows.shadowOf(shown).getTitle().toString())) {
                return shown;
            }
            Thread.sleep(10);
        }
        // Reached only on timeout; assertNotNull on null always fails with this message.
        assertNotNull("no unlicensed dialog", null);
        return null;
    }
}
