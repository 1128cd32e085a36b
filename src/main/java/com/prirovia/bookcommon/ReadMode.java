/*
 * Read through BookPager.readMode; read-to-me is the default and is forced for songs.
 */
package com.prirovia.bookcommon;

/** How the story is read: narrated, by the reader, or narrated with pages turning by themselves. */
public enum ReadMode {
    READMODE_READTOME, READMODE_READMYSELF, READMODE_AUTOPLAY
}
