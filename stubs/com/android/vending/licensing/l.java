// Stand-in for the store licensing library's callback interface (the library is not served): only the members the app calls.
package com.android.vending.licensing;

/** Answer of a licence check: a() allow, b() don't allow, c() application error. */
public interface l {
    void a();

    void b();

    void c();
}
