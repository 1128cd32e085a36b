/*
 * Test harness that starts the program at LicenseCheckActivity and hands the intent it starts to a
 * fresh BookActivity. It then advances Robolectric's main looper in 16 ms steps, drawing the decor
 * view into one reused bitmap. start must come first: it sets the media durations and the
 * PublisherServer proxy and resets the statics. frames, wait, until, tap, swipe, press and key all
 * drive the same activity. Program time (frames) and real time (wait, until) are kept apart,
 * because some of the program's work runs on its own threads.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prirovia.stubs.PublisherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the program in Robolectric as a user would: does the host's part (media info for every
 * sound, the publisher's servers behind the http proxy), starts at the licence check, and then
 * drives frames, taps, swipes and keys on the book.
 */
final class BookRun {
    /**
     * One frame of program time; frames idles the looper this long before each draw.
     */
    static final int FRAME_MS = 16;
    static final String NEWS = "A new book!";

    final ActivityController<BookActivity> controller;
    final BookActivity activity;
    private Bitmap screen;

    private BookRun(ActivityController<BookActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Every sound source plays for the given time in Robolectric's media player, but the looping
     * music plays for an hour: its player queues more events on each loop, and a short loop soon
     * floods the main looper.
     */
    static void hostMedia(int durationMs) {
        // Built the same way as the DataSource keys, so List.contains matches a player's source by
        // equality.
        String app = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/";
        List<DataSource> music = List.of(DataSource.toDataSource(app + R.raw.a_title_music),
                DataSource.toDataSource(app + R.raw.a_info_music));
        // Every other source gets durationMs; start passes 2000, so each such sound ends 2 s after
        // it starts in program time.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(music.contains(source) ? 3_600_000 : durationMs, 0));
    }

    /** The publisher's servers: the stand-in, with the JVM's http going through it. */
    static void hostServers() throws IOException {
        // Stopping first leaves exactly one running server per call, whatever an earlier test
        // left.
        PublisherServer.stop();
        int port = PublisherServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the program at the licence check and follows it to the book, as the launcher does. */
    static BookRun start() throws IOException {
        hostMedia(2000);
        hostServers();
        // Reset before any activity is built, so the launch reads the values a new process has.
        freshProcess();
        LicenseCheckActivity check = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        Intent next = null;
        // Up to 200 rounds, each sleeping 10 ms of real time and idling 100 ms of looper time,
        // because the checker answers from its own thread; it ends once an activity start is
        // recorded, at most about 2 s real and 20 s program time.
        for (int i = 0; i < 200 && next == null; i++) {
            pause(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = Shadows.shadowOf(check).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("the licence check did not open the book");
        }
        // The book activity is built from the intent the check started, as the launcher would;
        // setup runs create, start and resume.
        BookRun run = new BookRun(Robolectric.buildActivity(BookActivity.class, next).setup());
        // A few frames so callers get an activity that has been laid out and drawn.
        run.frames(50);
        return run;
    }

    /** A start followed to the settled title, with the news lookup answered and its alert closed. */
    static BookRun title() throws IOException {
        BookRun run = start();
        // 8 s of program time for the title's opening to settle before the news reply is awaited.
        run.frames(8000);
        // The fetch must be finished, an alerts request must be in the server log, and either no
        // alert is pending or the news is hidden; only then are shown dialogs dismissed, so none
        // covers the title.
        run.until("the news lookup answered", () -> !BookPager.alertManager.alertFetchRunning
                && PublisherServer.log.stream().anyMatch(uri -> uri.contains("alerts.php"))
                && (!ReaderState.isAlertPending || ReaderState.isNewsHidden));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        return run;
    }

    /** Whether the program's sound of this name (raw a_<name>; null: any sound) is playing. */
    static boolean playing(String name) {
        // toArray takes a snapshot, because timer threads change the list while it is walked; a
        // player released meanwhile throws and that track is skipped.
        for (Object o : SoundManager.tracks.toArray()) {
            try {
                // A null name matches any track; otherwise it must equal the track's resourceName.
                if (o != null && (name == null || name.equals(((SoundTrack) o).resourceName))
                        && ((SoundTrack) o).player.isPlaying()) {
                    return true;
                }
            } catch (RuntimeException released) {
                // a timer thread released it meanwhile
            }
        }
        return false;
    }

    /**
     * Robolectric keeps the program's statics from one test to the next in the same JVM; a new
     * start of the program begins with them as a new process has them.
     */
    static void freshProcess() {
        ReaderState.hintDrawn = ReaderState.tapHintShown = false;
        ReaderState.wordHintSeen = ReaderState.wordHintShown = false;
        ReaderState.isAlertPending = false;
        ReaderState.selectedIndex = 0;
        ReaderState.focusedButtonIndex = -1;
        // Mode, page turner, banner alert and both sound lists return to their start values, so an
        // earlier test's tracks and alert aren't seen.
        BookPager.readMode = ReadMode.READMODE_READTOME;
        ReaderState.pageTurner = null;
        BookPager.bannerAlert = null;
        SoundManager.tracks.clear();
        SoundManager.fadingTracks.clear();
    }

    /** Lets the program run for the given time, drawing a frame every FRAME_MS. */
    void frames(int ms) {
        // Program time only moves as idleMainLooper advances it, so this runs about ms / 16
        // rounds: 50 ms gives 4 rounds, with the clock at 16, 32, 48 and 64 ms after them.
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
            draw();
        }
    }

    /** Waits real time, for the program's own timer threads, drawing frames meanwhile. */
    void wait(int ms) {
        // Real time: each round sleeps 16 ms and then advances the looper 16 ms, so program and
        // wall time move roughly together.
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            pause(FRAME_MS);
            frames(FRAME_MS);
        }
    }

    /** Waits real time (drawing frames) until the condition holds; fails after 60 s. */
    void until(String what, BooleanSupplier condition) {
        // 60 s of wall time; each failed check waits one real frame.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("not within 60 s: " + what);
            }
            wait(FRAME_MS);
        }
    }

    Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized once from the decor view and then reused, so every call overwrites
        // and returns the same object.
        if (screen == null) {
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(screen));
        return screen;
    }

    PageTurnLayout page() {
        return activity.pager.activePage;
    }

    void tap(float x, float y) {
        // Frames between down and up give the press a 50 ms length in program time before the
        // release.
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(50);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(50);
    }

    void swipe(float fromX, float toX, float y) {
        // Down, one move at the midpoint and up go out with no frames between them, so the gesture
        // takes no program time.
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(MotionEvent.ACTION_UP, toX, y);
        frames(50);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0; the event is recycled right
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The activity that the program hands off to (the store, a link), once it has started it. */
    Intent handedOff() {
        // peek leaves the intent queued, so getNextStartedActivity then returns and removes that
        // same one.
        until("the hand-off", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The showing dialog with this title, or null. */
    static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs that are closed or aren't AlertDialogs are passed over; the title is
            // compared as a string.
            if (d.isShowing() && d instanceof AlertDialog
                    && title.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog with this title. */
    void press(String title, int which) {
        // Throws NullPointerException when no showing dialog has this title.
        dialog(title).getButton(which).performClick();
        frames(100);
    }

    void key(int code) {
        // Only onKeyDown is sent, with no key up, followed by 50 ms of frames.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(50);
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, not thrown, so the wait just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
