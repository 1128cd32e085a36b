/*
 * Holds integer ids for three drawables as compile-time constants for other code to use.
 */
package com.prirovia.bookcommon;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {
	
	public static final int btn_return = 2130837504;
	public static final int icon = 2130837505;
	public static final int page_turn = 2130837506;

}
