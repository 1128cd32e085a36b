/*
 * A two-constant enum; it carries no fields or behaviour of its own.
 */
package com.prirovia.bookcommon;

/** How one page view replaces another: a cross-fade or a slide. */
public enum TransitionType {
    TRANSITION_ALPHA, TRANSITION_TRANSLATION
}
