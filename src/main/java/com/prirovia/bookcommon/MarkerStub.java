/*
 * Empty marker class with no members; TextBlock.shape holds one.
 */
package com.prirovia.bookcommon;

public final class MarkerStub {}
