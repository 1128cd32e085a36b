/*
 * Reacts to the three outcomes a license check reports by setting LicenseCheckActivity's static
 * licensed, unlicensedShown and retryPending flags. a() marks the app licensed and writes
 * ReaderState.buildVersion to the private file "lcp". b() and c() first compare that file with the
 * current build version, and a match counts as licensed. Otherwise they fall back to a grace
 * period whose start time lives in the private file "grace"; only once a week has passed since
 * that start do they clear licensed and call showUnlicensedDialog. Every path sets retryPending to
 * true, and nothing runs after the activity has begun finishing.
 */
package com.prirovia.bookcommon;

import com.android.vending.licensing.l;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LicenseCallback implements l {
    final LicenseCheckActivity owner;
    protected LicenseCallback(LicenseCheckActivity activity) {
        owner = activity;
    }

    @Override
    public final void a() {
        // A callback that arrives while the activity is finishing changes no flags and shows no
        // dialog.
        if (!owner.isFinishing()) {
            owner.getString(LicenseStringIds.allow);
            owner.getString(LicenseStringIds.allow);
            LicenseCheckActivity.logLicenseResult();

            LicenseCheckActivity.licensed = true;
            LicenseCheckActivity.unlicensedShown = false;
            LicenseCheckActivity.retryPending = true;

            FileInputStream failureCheck = null;
            try {
                failureCheck = ReaderState.appContext.openFileInput("lcp");
                failureCheck.close();
            } catch (IOException e1) {
            }

            // Remember the successful check by storing the build version.
            FileOutputStream output = null;
            try {
                // Mode 0 is Context.MODE_PRIVATE, so any earlier content is replaced and the file
                // ends up holding only the version string's bytes in the platform default charset.
                output = ReaderState.appContext.openFileOutput("lcp", 0);
                if (output != null) {
                    output.write(ReaderState.buildVersion.getBytes());
                    output.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    /**
     * Same fallback chain as c(), except that before denying it also looks up the dont_allow
     * string and calls logLicenseResult.
     */
    @Override
    public final void b() {
        if (!owner.isFinishing()) {
            // If "lcp" is missing the open throws, storedVersion stays null and the flow moves on
            // to the grace-period checks.
            String storedVersion = null;
            FileInputStream input = null;
            try {
                input = ReaderState.appContext.openFileInput("lcp");
                // Reads as many bytes as available() reports in one call and decodes them with the
                // default charset, the same encoding a() used to write them.
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer, 0, size);
                input.close();
                storedVersion = new String(buffer);
            } catch (IOException e) {
            }

            // Only an exact match with the current buildVersion counts, so a value stored under a
            // different build version does not grant access.
            if ((storedVersion != null) && (storedVersion.equals(ReaderState.buildVersion))) {
                LicenseCheckActivity.licensed = true;
                LicenseCheckActivity.unlicensedShown = false;
                LicenseCheckActivity.retryPending = true;
            } else {
                // Despite its name, graceExpired here only records whether the "grace" file is
                // absent, that is, whether a grace period has yet to be started.
                FileInputStream graceTest = null;
                boolean graceExpired = false;
                try {
                    graceTest = ReaderState.appContext.openFileInput("grace");
                    graceTest.close();
                    graceExpired = false;
                } catch (IOException e1) {
                    graceExpired = true;
                }

                // First failure: record when the grace period started.
                FileOutputStream output = null;
                // Writes the current time in milliseconds as decimal text; if writing fails,
                // graceExpired is set to true so the read below is skipped and the code goes
                // straight to denial.
                if (graceExpired) {
                    graceExpired = false;
                    try {
                        output = ReaderState.appContext.openFileOutput("grace", 0);
                        if (output != null) {
                            long currentTime = System.currentTimeMillis();
                            output.write(String.valueOf(currentTime).getBytes());
                            output.close();
                        }
                    } catch (IOException e1) {
                        graceExpired = true;
                    }
                }

                // Still allowed within one week of the recorded start.
                if (!graceExpired) {
                    try {
                        input = ReaderState.appContext.openFileInput("grace");
                        int size = input.available();
                        byte[] buffer = new byte[size];
                        input.read(buffer, 0, size);
                        input.close();
                        long storedTime = Long.valueOf(new String(buffer)).longValue();
                        long currentTime = System.currentTimeMillis();
                        // 604800000 ms = 7 × 24 × 3600 × 1000. Example: a start 6 days back gives
                        // a difference of 518400000, under the limit, so licensed is set true; 8
                        // days back gives 691200000, which falls through to denial.
                        long week = 604800000L;
                        if (currentTime - storedTime < week) {
                            LicenseCheckActivity.licensed = true;
                            LicenseCheckActivity.unlicensedShown = false;
                            LicenseCheckActivity.retryPending = true;
                            // Returning here skips the denial steps below.
                            return;
                        }
                    } catch (IOException e1) {
                    }
                }

                // Denial is reached when "lcp" does not match and the grace window has passed or
                // the grace file could not be read or written.
                owner.getString(LicenseStringIds.dont_allow);
                LicenseCheckActivity.logLicenseResult();

                LicenseCheckActivity.licensed = false;
                LicenseCheckActivity.unlicensedShown = false;
                LicenseCheckActivity.retryPending = true;
                // All three flags are already set when showUnlicensedDialog is called.
                owner.showUnlicensedDialog();
            }
        }
    }

    /**
     * Follows the same "lcp" then grace-period chain as b(); its denial path differs only in that
     * it neither looks up a string nor calls logLicenseResult.
     */
    @Override
    public final void c() {
        if (!owner.isFinishing()) {
            String storedVersion = null;
            FileInputStream input = null;
            try {
                input = ReaderState.appContext.openFileInput("lcp");
                int size = input.available();
                byte[] buffer = new byte[size];
                input.read(buffer, 0, size);
                input.close();
                storedVersion = new String(buffer);
            } catch (IOException e) {
            }

            if ((storedVersion != null) && (storedVersion.equals(ReaderState.buildVersion))) {
                LicenseCheckActivity.licensed = true;
                LicenseCheckActivity.unlicensedShown = false;
                LicenseCheckActivity.retryPending = true;
            } else {
                FileInputStream graceTest = null;
                boolean graceExpired = false;
                try {
                    graceTest = ReaderState.appContext.openFileInput("grace");
                    graceTest.close();
                    graceExpired = false;
                } catch (IOException e1) {
                    graceExpired = true;
                }

                FileOutputStream output = null;
                if (graceExpired) {
                    graceExpired = false;
                    try {
                        output = ReaderState.appContext.openFileOutput("grace", 0);
                        if (output != null) {
                            long currentTime = System.currentTimeMillis();
                            output.write(String.valueOf(currentTime).getBytes());
                            output.close();
                        }
                    } catch (IOException e1) {
                        graceExpired = true;
                    }
                }

                if (!graceExpired) {
                    try {
                        input = ReaderState.appContext.openFileInput("grace");
                        int size = input.available();
                        byte[] buffer = new byte[size];
                        input.read(buffer, 0, size);
                        input.close();
                        long storedTime = Long.valueOf(new String(buffer)).longValue();
                        long currentTime = System.currentTimeMillis();
                        long week = 604800000L;
                        if (currentTime - storedTime < week) {
                            LicenseCheckActivity.licensed = true;
                            LicenseCheckActivity.unlicensedShown = false;
                            LicenseCheckActivity.retryPending = true;
                            return;
                        }
                    } catch (IOException e1) {
                    }
                }

                LicenseCheckActivity.licensed = false;
                LicenseCheckActivity.unlicensedShown = false;
                LicenseCheckActivity.retryPending = true;
                owner.showUnlicensedDialog();
            }
        }
    }
}
