package com.prirovia.bookcommon;

/**
 * Resource ids for the UI sounds and layouts.
 */
public final class LayoutIds {
	
	/**
	 * Valid only while the packaged resources keep these exact ids.
	 */
	public static final int ui_button = 2130968855;
	public static final int ui_pageturn = 2130968856;
	public static final int ui_switch = 2130968857;

}
