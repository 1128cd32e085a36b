/*
 * Runs the publisher's alert feed and the store and rating prompts from one AlertManager, which
 * BookActivity creates and starts once. start() lowers the rate counter and launches the ad ping
 * and feed threads. fetchAlerts parses the feed into the static alert fields and into the banner
 * that BookPager draws, and navigate builds the alert dialog from those same fields. Each button
 * in that dialog hands off to one of four option listeners, and openLink runs a MarketLaunchThread
 * behind a progress dialog on the UI thread. Persistent flags live in the BookData preferences,
 * which the rest of the reader also uses.
 */
package com.prirovia.bookcommon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The news alerts, the store hand-off, the rate prompt and the ad install ping.
 *
 * The alerts feed answers nothing when no alert waits, else lines: the alert id, title, message,
 * banner image URL, banner box "x,y,w,h" on the 480x320 title, banner link (empty when the
 * banner opens the alert), then up to four button label and link lines (an empty link opens
 * nothing). An alert pops up by itself once (used_alerts_<id>); its banner stays until answered.
 *
 * The rate prompt is due while App_review (default true) holds and Review_wait_days (default 2)
 * is 0. Review_wait_days counts app starts: start() takes one off, "Later" sets it to 2.
 */
final class AlertManager {
    /**
     * The four placeholders are filled in order with the app id, build version code, locale code
     * and the SHA-1 hex of the device's Android id; fetchAlerts can append an answer path after
     * them.
     */
    static final String ALERTS_URL = "http://www.bookpublisher.example/android/alerts.php?p=%s&v=%s&st=%s&do=%s";

    /** The current alert and its label/link pairs, [2i] the label of button i, [2i + 1] its link. */
    static long alertId;
    /**
     * Static, so the option listeners and a later fetch see the same alert. The eight slots hold
     * four buttons, and navigate stops at the first empty label.
     */
    static String[] buttonLabelsAndLinks = {"", "", "", "", "", "", "", ""};

    /** Set while an AdCheckThread, or a PageLoadThread, runs. */
    boolean adCheckRunning;
    boolean alertFetchRunning;

    /** The banner's hit boxes, the alert it opens and its own link (null: it opens the alert). */
    Rect[] rects = new Rect[0];
    Long bannerAlertId;
    String bannerLink;

    private String title;
    private String message;
    private AlertDialog dialog;
    private boolean rateAsked;

    /** Once at start-up: counts the start for the rate prompt, pings the ad network, asks for alerts. */
    void start() {
        // The counter is lowered only while it is above 0, so it rests at 0. On a fresh install
        // the first start writes 1 and the second writes 0, and from then on the prompt is due.
        SharedPreferences prefs = ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE);
        long wait = prefs.getLong("Review_wait_days", 2);
        if (wait > 0) {
            prefs.edit().putLong("Review_wait_days", wait - 1).commit();
        }
        new AdCheckThread(this).start();
        new PageLoadThread(this).start();
    }

    /**
     * Asks the feed (path adds an answer), keeps its alert and its banner (none while news are
     * hidden); true when that alert may pop up: it has not yet, and this is not a reload after an
     * answer (which only renews the banner).
     */
    boolean fetchAlerts(String path, boolean forceReload) {
        try {
            String url = String.format(ALERTS_URL, ReaderState.appId, ReaderState.buildVersion,
                    ReaderState.localeCode, sha1Of(getAndroidId()));
            // A null body, from any network or read failure, returns before anything is cleared,
            // so the previous alert and banner stay as they were.
            byte[] b = readUrlBytes(new URL(path == null ? url : url.concat(path)));
            if (b == null) {
                return false;
            }
            // The -1 limit keeps trailing empty fields, so an empty banner link or empty last
            // labels still count as feed lines.
            String[] f = new String(b, "UTF-8").split("\n", -1);
            // The banner is dropped before parsing and is set again only when a new image decodes
            // while news are shown.
            BookPager.bannerAlert = null;
            if (f[0].trim().length() == 0) {
                title = null;
                return false;
            }
            String[] labels = {"", "", "", "", "", "", "", ""};
            for (int i = 6; i < f.length && i < 6 + labels.length; i++) {
                labels[i - 6] = f[i];
            }
            // A non-numeric id throws here, and the catch turns that into false before any alert
            // field has changed.
            alertId = Long.parseLong(f[0].trim());
            buttonLabelsAndLinks = labels;
            title = f[1];
            message = f[2];
            bannerAlertId = alertId;
            bannerLink = f[5].length() > 0 ? f[5] : null;
            byte[] image = f[3].length() > 0 ? readUrlBytes(new URL(f[3])) : null;
            Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null && !ReaderState.isNewsHidden) {
                // The box is given in 480x320 title units and scaled by displayScale. For example,
                // "40,200,100,50" on a 960x640 screen (scale 2,2) gives Rect(80,400,280,500), and
                // the bitmap is scaled to 200x100.
                String[] box = f[4].split(",");
                float sx = BookPager.displayScale.x, sy = BookPager.displayScale.y;
                int x = Integer.parseInt(box[0].trim()), y = Integer.parseInt(box[1].trim());
                Rect r = new Rect((int) (x * sx), (int) (y * sy), (int) ((x + Integer.parseInt(box[2].trim())) * sx),
                        (int) ((y + Integer.parseInt(box[3].trim())) * sy));
                BookPager.bannerBitmap = Bitmap.createScaledBitmap(bitmap, r.width(), r.height(), true);
                BookPager.bannerBounds = r;
                rects = new Rect[] {r};
                BookPager.bannerAlert = this;
            }
            // True only on a first fetch of an alert id that has no used_alerts flag; a forced
            // reload never pops the alert up again.
            return !forceReload && !ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE)
                    .getBoolean(ReaderState.usedAlertsPrefix + alertId, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Shows the alert (id null: the current one); a link, the banner's own, opens instead. */
    void navigate(Long id, boolean automatic, String link) {
        // The banner's own link goes to the store with the current alert id as its code, and the
        // alert is not marked as shown.
        if (link != null) {
            openLink(link, alertId);
            return;
        }
        // Nothing is shown when no alert is loaded, or when the banner belongs to an alert that a
        // later fetch has replaced.
        if (title == null || (id != null && id.longValue() != alertId)) {
            return;
        }
        // Only the automatic pop-up sets the flag, so fetchAlerts will not pop this alert up again
        // on later starts; opening it from the banner leaves the flag unchanged.
        if (automatic) {
            ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE).edit()
                    .putBoolean(ReaderState.usedAlertsPrefix + alertId, true).commit();
        }
        closeDialog();
        LinearLayout box = new LinearLayout(ReaderState.mainActivity);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(ReaderState.mainActivity);
        text.setText(message);
        text.setPadding(20, 10, 20, 10);
        box.addView(text);
        final AlertDialog shown = new AlertDialog.Builder(ReaderState.mainActivity).setTitle(title).setView(box).create();
        final DialogInterface.OnClickListener[] options = {new OptionOneClickListener(this),
                new OptionTwoClickListener(this), new OptionThreeClickListener(this), new OptionFourClickListener(this)};
        // Buttons are added for indices 0 to 3 until the first empty label, so a label at index 2
        // after an empty index 1 is never shown.
        for (int i = 0; i < options.length && buttonLabelsAndLinks[2 * i].length() > 0; i++) {
            final int which = i;
            Button button = new Button(ReaderState.mainActivity);
            button.setText(buttonLabelsAndLinks[2 * i]);
            button.setOnClickListener(v -> {
                shown.dismiss();
                options[which].onClick(shown, which);
            });
            box.addView(button);
        }
        dialog = shown;
        shown.show();
    }

    /** Closes the alert dialog. */
    void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** The alert is answered: its dialog and banner go. */
    static void dismissAlert(AlertManager manager) {
        manager.closeDialog();
        BookPager.bannerAlert = null;
    }

    /** Asks for a rating, once a run, when due. */
    void showRatePrompt() {
        SharedPreferences prefs = ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE);
        // rateAsked limits the prompt to once per AlertManager, that is once per run, even while
        // it stays due.
        if (rateAsked || !prefs.getBoolean("App_review", true) || prefs.getLong("Review_wait_days", 2) > 0) {
            return;
        }
        rateAsked = true;
        AlertDialog prompt = new AlertDialog.Builder(ReaderState.mainActivity).create();
        prompt.setTitle("Enjoying this book?");
        prompt.setMessage("Please take a moment to rate it.");
        prompt.setButton(AlertDialog.BUTTON_POSITIVE, "Rate now", new ReviewLaterClick(this));
        prompt.setButton(AlertDialog.BUTTON_NEGATIVE, "Later", new ReviewLaterListener(this));
        prompt.show();
    }

    /** Hands a product or link to the store through the publisher's server, behind a progress dialog. */
    static void openLink(final String link, final long code) {
        // The ProgressDialog is created on the UI thread, and every field of the thread is set
        // before start(), so the thread reads them already filled in.
        ReaderState.mainActivity.runOnUiThread(() -> {
            MarketLaunchThread launch = new MarketLaunchThread();
            launch.owner = BookPager.alertManager;
            launch.productId = link;
            launch.code = code;
            launch.progressDialog = ProgressDialog.show(ReaderState.mainActivity, "Storybook Studio", "Loading...");
            launch.start();
        });
    }

    /** Looks the words up in the store. */
    static void startLookup(String query, long code) {
        // Uri.encode escapes spaces and reserved characters, so "big cat" becomes big%20cat in the
        // search URI.
        openLink("market://search?q=" + Uri.encode(query), code);
    }

    static void showMarketError() {
        AlertDialog error = new AlertDialog.Builder(ReaderState.mainActivity).create();
        error.setTitle("Error");
        error.setMessage("The store could not be reached. Please try again later.");
        error.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
        error.show();
    }

    static String getAndroidId() {
        return Settings.Secure.getString(ReaderState.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The SHA-1 hex of the device id. */
    static String sha1Of(String id) {
        // A null id is hashed as the empty string rather than failing.
        return hex("SHA-1", id == null ? "" : id);
    }

    static String md5Of(String text) {
        return hex("MD5", text);
    }

    /**
     * Each digest byte is masked to 0..255 and written as two lowercase hex digits, which gives 40
     * characters for SHA-1 and 32 for MD5. Any failure, including a null text passed through
     * md5Of, returns the empty string.
     */
    private static String hex(String algorithm, String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The whole body, or null when it can't be had. */
    static byte[] readUrlBytes(URL url) {
        // Reads to the end of the stream in 4096-byte chunks. The try-with-resources block closes
        // the stream even on failure, and any exception returns null.
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
