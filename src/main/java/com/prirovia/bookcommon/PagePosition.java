/*
 * Mutable page and pane pair, copied field by field between the pager and the views.
 */
package com.prirovia.bookcommon;

/** A place in the story: the page and the pane within it. */
public final class PagePosition {
    public int pageIndex;
    public int paneIndex;
}
