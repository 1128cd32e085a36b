/*
 * Starts the program by running a licence check and polling for its answer. onCreate shows a
 * waiting message and records the app context and version code. retryCheck then starts
 * LicenseCheckThread and polls every 100 ms on the main looper. awaitAnswer keeps polling until
 * LicenseCallback sets retryPending, and opens BookActivity when the answer is licensed. A refusal
 * leaves polling stopped, and showUnlicensedDialog offers to buy, check again or quit.
 */
package com.prirovia.bookcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.android.vending.licensing.LicenseChecker;

/**
 * The program's start: checks the licence and opens the book once LicenseCallback allows it, or
 * shows the unlicensed dialog.
 */
public final class LicenseCheckActivity extends Activity {
    /** Set by LicenseCallback: the answer, whether the dialog shows, and that an answer came. */
    static boolean licensed;
    static boolean unlicensedShown;
    static boolean retryPending;

    /**
     * Bound to the main looper, so awaitAnswer always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(LicenseStringIds.checking_license);
        setContentView(text);
        // The activity becomes the shared context that other classes use for resources and sounds.
        ReaderState.appContext = this;
        try {
            ReaderState.buildVersion = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup records version "0" and start-up goes on.
            ReaderState.buildVersion = "0";
        }
        retryCheck();
    }

    static void logLicenseResult() {
        Log.i("LicenseCheck", licensed ? "licensed" : "not licensed");
    }

    /** Runs on LicenseCheckThread; the checker answers LicenseCallback on its own thread. */
    void startLicenseCheck() {
        new LicenseChecker().checkAccess(new LicenseCallback(this));
    }

    void retryCheck() {
        // Both flags are reset before a new check, so an answer from an earlier check is not taken
        // as this one's.
        licensed = false;
        retryPending = false;
        new LicenseCheckThread(this).start();
        // The first poll runs 100 ms after the check starts.
        handler.postDelayed(this::awaitAnswer, 100);
    }

    /** Opens the book once an answer allows it; a refusal shows the dialog itself. */
    private void awaitAnswer() {
        if (!retryPending) {
            // No answer yet, so the poll runs again in 100 ms.
            handler.postDelayed(this::awaitAnswer, 100);
        } else if (licensed && !isFinishing()) {
            startActivity(new Intent(this, BookActivity.class));
            finish();
        }
    }

    void showUnlicensedDialog() {
        // The callback answers on another thread, so the dialog is built on the UI thread, and not
        // at all once the activity is finishing.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            unlicensedShown = true;
            // The dialog is not cancelable, so Back and touches outside do not dismiss it; only
            // its buttons and key listener act.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(LicenseStringIds.unlicensed_dialog_title)
                    .setMessage(LicenseStringIds.unlicensed_dialog_body)
                    .setPositiveButton(LicenseStringIds.buy_button, (DialogInterface d, int which) -> {
                        // Buying opens the app's store listing and closes this activity.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                        finish();
                    })
                    .setNeutralButton(LicenseStringIds.check_license, new RetryOnClickListener(this))
                    .setNegativeButton(LicenseStringIds.quit_button, new FinishOnClickListener(this))
                    .setOnKeyListener(new FinishOnKeyListener(this))
                    .setCancelable(false)
                    .create();
            dialog.show();
        });
    }
}
