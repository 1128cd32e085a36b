/*
 * Exercises AlertManager under Robolectric against PublisherServer, which runs in this JVM and
 * receives the code's plain-http requests through the http.proxyHost and http.proxyPort system
 * properties. setUp gives each test a fresh server and activity. Each test then drives a store
 * link, a banner alert or the rate prompt. It pumps the main looper with await until the server's
 * request log, dialog state or static flags show the outcome. tearDown stops the server and resets
 * its salt, because one test changes it.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.prirovia.stubs.PublisherServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The store hand-off, news alerts, rate prompt and ad ping, against the in-process stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // start returns the port it listens on, and that port goes into http.proxyPort, so the
        // code's http connections reach this server.
        int port = PublisherServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both statics point at this one activity, so the dialogs and store intents the code opens
        // can be looked up on its shadow.
        ReaderState.appContext = ReaderState.mainActivity = activity;
        // The same "BookData" prefs that the tests seed with the rate-prompt wait and the boolean
        // flag set by the ad ping.
        prefs = activity.getSharedPreferences("BookData", 0);
    }

    @After
    public void tearDown() {
        PublisherServer.stop();
        // badChecksumShowsTheMarketError changes the salt to break the checksum; resetting it here
        // keeps the next test's replies matching.
        PublisherServer.salt = "SALT_PLACEHOLDER";
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so work posted
     * from background threads gets run; after about 5 s the final assert fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the store hand-off behind the latest progress dialog; returns the store link started, or null. */
    private Uri handOff() throws InterruptedException {
        // The hand-off shows this progress dialog while it waits for the server; once it has
        // closed the answer has been handled, so a missing intent then means none will come.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getData();
    }

    private boolean marketError() {
        // True only while the newest alert dialog is showing and titled exactly "Error"; a closed
        // dialog or any other title counts as no error.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown.isShowing() && "Error".equals(String.valueOf(shadowOf(shown).getTitle()));
    }

    private static long requests(String path) {
        // Counts every logged request URI containing the path, so repeated requests to the same
        // script all count.
        return PublisherServer.log.stream().filter(uri -> uri.contains(path)).count();
    }

    /** A start whose alerts lookup has been answered. */
    private static AlertManager startApp() throws InterruptedException {
        // The count is taken before start so an alerts request left from an earlier start can't
        // satisfy the wait; alertFetchRunning must also be false, or the reply may still be in
        // handling.
        long asked = requests("alerts.php");
        AlertManager manager = new AlertManager();
        manager.start();
        await(() -> requests("alerts.php") > asked && !manager.alertFetchRunning);
        return manager;
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click runs whatever the button's handler posted to the main thread.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goodChecksumStartsTheStoreIntent() throws Exception {
        AlertManager.openLink("com.prirovia.book", 1L);
        assertEquals(Uri.parse("market://details?id=com.prirovia.book"), handOff());
        assertFalse(marketError());
    }

    @Test
    public void badChecksumShowsTheMarketError() throws Exception {
        // A different server salt makes the reply's checksum disagree, so the reply is rejected
        // and nothing is started.
        PublisherServer.salt = "another salt";
        AlertManager.openLink("com.prirovia.book", 1L);
        assertNull(handOff());
        assertTrue(marketError());
    }

    @Test
    public void replyNotSplitInTwoShowsTheMarketError() throws Exception {
        AlertManager.openLink("a%7B%24%24%24%7Db", 1L); // the intent data itself holds {$$$}
        assertNull(handOff());
        assertTrue(marketError());
    }

    @Test
    public void noAnswerShowsTheMarketError() throws Exception {
        // With the server stopped the request fails outright, and this ends in the same error
        // dialog as a bad reply.
        PublisherServer.stop();
        AlertManager.openLink("com.prirovia.book", 1L);
        assertNull(handOff());
        assertTrue(marketError());
    }

    @Test
    public void adPingIsSentOnce() throws Exception {
        startApp();
        await(() -> prefs.getBoolean("JumpTap", false));
        // startApp already sent the ping and set the pref; this direct run on the test thread must
        // find the pref set and send nothing, so /aac/ is logged once.
        new AdCheckThread(new AlertManager()).run();
        assertEquals(1, requests("/aac/"));
    }

    @Test
    public void alertButtonOpensItsLinkAndAnswersTheAlert() throws Exception {
        AlertManager manager = BookPager.alertManager = new AlertManager();
        // Returns true here and registers the manager as BookPager's banner alert; navigate then
        // shows that alert's dialog for its id and link.
        assertTrue(manager.fetchAlerts(null, false));
        assertSame(manager, BookPager.bannerAlert);
        manager.navigate(manager.bannerAlertId, false, manager.bannerLink);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup buttons = (ViewGroup) shadowOf(alert).getView();
        // Checking the label pins the button order; the click below relies on child 1 being the
        // accepting button.
        assertEquals("No thanks", ((Button) buttons.getChildAt(2)).getText().toString());
        buttons.getChildAt(1).performClick(); // "Show me"
        assertFalse(alert.isShowing());
        assertNull(BookPager.bannerAlert);
        assertEquals(Uri.parse("market://details?id=com.prirovia.snowfox"), handOff());
        // Answering the alert starts another fetch; the server then serves alert 2, and the
        // pending-alert flag ends up false.
        await(() -> AlertManager.alertId == 2 && !manager.alertFetchRunning); // answered, the next alert comes
        assertFalse(ReaderState.isAlertPending);
    }

    @Test
    public void laterPostponesTheRatePromptByTwoStarts() throws Exception {
        // Setting the flag keeps startApp from sending the ad ping; with this wait value the
        // prompt is expected to show on the first start.
        prefs.edit().putBoolean("JumpTap", true).putLong("Review_wait_days", 1).commit();
        AlertManager first = startApp();
        first.showRatePrompt();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Negative is Later: the same start's second call and the next start's call must show
        // nothing new, so the latest dialog stays the same object; only the start after that shows
        // a new prompt.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        first.showRatePrompt();
        startApp().showRatePrompt();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        startApp().showRatePrompt();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != prompt);
    }

    @Test
    public void rateNowOpensTheStoreAndStopsAsking() throws Exception {
        prefs.edit().putLong("Review_wait_days", 0).commit();
        new AlertManager().showRatePrompt();
        // Positive hands off to the store page of ReaderState.appId.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=" + ReaderState.appId), handOff());
        // Taken after the hand-off as the baseline; a new prompt from a fresh manager would
        // replace it as the latest dialog.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        new AlertManager().showRatePrompt();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}
