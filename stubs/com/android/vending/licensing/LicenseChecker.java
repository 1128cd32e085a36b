// Stand-in for the store licensing library's checker (the library is not served): it always refuses.
package com.android.vending.licensing;

/** Starts a licence check and answers it off the caller's thread, as the store's service does. */
public class LicenseChecker {

    /** No licence server can be reached here, so every check is answered "don't allow". */
    public void checkAccess(final l callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.b();
            }
        }, "license-check").start();
    }
}
