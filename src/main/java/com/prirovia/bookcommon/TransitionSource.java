/*
 * An enum of four constants with no fields or methods of its own.
 */
package com.prirovia.bookcommon;

/** Where a story page was entered from. */
public enum TransitionSource {
    TRANSITION_FROMPREVIOUSPAGE, TRANSITION_FROMNEXTPAGE, TRANSITION_FROMNEXTSUBPAGE, TRANSITION_FROMRESUME
}
