/*
 * Runs the title's news alert, info pages and apps page through BookRun, with PublisherServer
 * serving the alerts and their banners. Taps are screen points in the 480 by 320 configuration;
 * after a tap that changes page, a second and a half of frames lets the new page settle before its
 * view is cast and read. Links that leave the app come back as intents from run.handedOff(), and
 * dialogs are found by their title through BookRun.dialog, which gives null when none is showing.
 */
package com.prirovia.bookcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prirovia.stubs.PublisherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The news alert, the info pages' boxes and website button, and the apps page, from the title. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class TitleNewsAndInfoTest {
    @Test
    public void newsAlertPopsUpOnTheTitleAndItsBannerOpensItAgain() throws Exception {
        BookRun run = BookRun.title();
        // The news alert must have a banner once the title shows; the tap at (225, 26) lands on
        // that banner and reopens the dialog.
        assertNotNull(BookPager.bannerAlert);
        run.tap(225, 26);
        assertTrue(BookRun.dialog(BookRun.NEWS).isShowing());
    }

    /** Four alerts of four buttons in turn; from each one's banner, one button: each opens its own link, or nothing. */
    @Test
    public void eachAlertButtonOpensItsOwnLink() throws Exception {
        // Writes four lines for ids 7 to 10 with the same fields: id, title, text, banner box, an
        // empty field, then label and target pairs. The store target is a bare package name, the
        // other targets are full links, and Not now has no target.
        Path feed = Files.createTempFile("alerts", ".txt");
        StringBuilder lines = new StringBuilder();
        for (int id = 7; id <= 10; id++) {
            lines.append(id).append(" | Winter sale | Books for the snow. | 150,8,150,36 | | Open the store | com.prirovia.wintersale"
                    + " | Visit our site | http://www.bookpublisher.example/sale | Email us | mailto:sale@bookpublisher.example | Not now |\n");
        }
        Files.writeString(feed, lines);
        // The server reads this file on every request; the finally block restores the default so
        // later tests see the usual feed.
        PublisherServer.alerts = feed;
        // A package target is handed off as a market details link; Not now hands off nothing, so
        // its slot is null.
        String[] opened = {"market://details?id=com.prirovia.wintersale", "http://www.bookpublisher.example/sale",
                "mailto:sale@bookpublisher.example", null};
        try {
            BookRun run = BookRun.title();
            for (int i = 0; i < 4; i++) {
                final int id = 7 + i;
                // The server marks each answered alert as done for this device and then serves the
                // next id; the loop waits for that id and its banner before tapping.
                run.until("alert " + id + "'s banner", () -> AlertManager.alertId == id && BookPager.bannerAlert != null);
                run.tap(225, 26);
                // Child 1 + i gives each alert a different button: alert 7 (i = 0) gets the store
                // button at child 1, and alert 10 gets the Not now button at child 4.
                LinearLayout box = (LinearLayout) shadowOf(BookRun.dialog("Winter sale")).getView();
                ((Button) box.getChildAt(1 + i)).performClick();
                if (opened[i] != null) {
                    assertEquals(opened[i], run.handedOff().getDataString());
                }
            }
            // A request carrying a=10 shows that the last answer reached the server; half a second
            // later no activity may have been started, because Not now opens nothing.
            run.until("the last alert answered", () -> PublisherServer.log.stream().anyMatch(uri -> uri.contains("&a=10")));
            run.wait(500);
            assertNull(shadowOf(run.activity).getNextStartedActivity());
        } finally {
            PublisherServer.alerts = Paths.get("stubs/alerts.txt");
        }
    }

    @Test
    public void hiddenNewsNeitherPopUpNorShowABanner() throws Exception {
        BookRun first = BookRun.title();
        // The info page's check boxes save Hide_news and Audio_mute at once; a second run from
        // start must read them back into ReaderState.
        first.tap(435, 25);
        first.frames(1500);
        BookPageView info = (BookPageView) first.page();
        info.hideNewsCheckBox.performClick();
        info.muteCheckBox.performClick();
        SharedPreferences prefs = first.activity.getSharedPreferences("BookData", 0);
        assertTrue(prefs.getBoolean("Hide_news", false));
        assertTrue(prefs.getBoolean("Audio_mute", false));

        BookRun second = BookRun.start();
        second.frames(8000);
        assertTrue(ReaderState.isNewsHidden);
        assertTrue(ReaderState.isAudioMuted);
        // After a further second no news dialog has popped up, and tapping the banner spot opens
        // none either.
        second.wait(1000);
        assertNull(BookRun.dialog(BookRun.NEWS));
        second.tap(225, 26);
        assertNull(BookRun.dialog(BookRun.NEWS));
    }

    @Test
    public void websiteButtonAsksThenOpensTheLink() throws Exception {
        BookRun run = BookRun.title();
        run.tap(435, 25);
        run.frames(1500);
        run.tap(150, 290);
        run.frames(1500);
        assertEquals(PageType.PAGETYPE_OM, run.page().pageType);
        // The website button first asks "Open Website?"; only the positive answer hands off a VIEW
        // intent.
        run.tap(405, 290);
        run.press("Open Website?", AlertDialog.BUTTON_POSITIVE);
        Intent open = run.handedOff();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.bookpublisher.example/", open.getDataString());
    }

    @Test
    public void appsPageShowsThePublishersPageHandsLinksToTheStoreAndCloses() throws Exception {
        BookRun run = BookRun.title();
        run.tap(75, 25);
        run.frames(1500);
        WebPageView apps = (WebPageView) run.page();
        WebView web = apps.webView;
        String address = shadowOf(web).getLastLoadedUrl();
        // The page's address carries the app id and the screen size, which is 480 by 320 here
        // because of the qualifiers.
        assertTrue(address, address.startsWith("https://www.storybook-studio.example/android/webview.php?p="
                + ReaderState.appId + "&w=480&h=320"));
        // Calling the WebViewClient directly stands in for tapping a store link, and that link
        // must leave the app as an intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.prirovia.snowfox");
        assertEquals("market://details?id=com.prirovia.snowfox", run.handedOff().getDataString());
        // The close spot returns to the title and takes the web page view off the window.
        run.tap(460, 298);
        run.frames(1500);
        assertTrue(run.page() instanceof ButtonOverlayView);
        assertFalse(apps.isAttachedToWindow());
    }
}
