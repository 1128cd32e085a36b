/*
 * Easing modes an animation can use; AnimationState starts with NONE.
 */
package com.prirovia.bookcommon;

enum Easing {
    NONE,
    LINEAR,
    EASE_IN,
    EASE_OUT,
    EASE_IN_OUT
}
