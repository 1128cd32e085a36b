package com.prirovia.bookcommon;

import android.graphics.Typeface;

/** A named typeface. */
final class FontEntry {
    /**
     * Plain holder. Both fields are null until code in this package sets them.
     */
    String name;
    Typeface typeface;
}
