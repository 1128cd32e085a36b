package com.prirovia.bookcommon;

/**
 * Holds no state.
 */
public final class EmptyHolder {

}
