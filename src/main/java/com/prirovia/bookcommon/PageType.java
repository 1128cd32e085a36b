/*
 * PAGETYPE_PREVIOUS is only a request to showPage, which replaces it with a real type before
 * anything is shown.
 */
package com.prirovia.bookcommon;

/** The kinds of page the pager shows; PAGETYPE_PREVIOUS means the kind shown before. */
public enum PageType {
    PAGETYPE_INTRO, PAGETYPE_STORY, PAGETYPE_INFO, PAGETYPE_APPS, PAGETYPE_OM, PAGETYPE_COPYRIGHT,
    PAGETYPE_INFO_EXTRA, PAGETYPE_INFO_EXTRA2, PAGETYPE_PREVIOUS
}
