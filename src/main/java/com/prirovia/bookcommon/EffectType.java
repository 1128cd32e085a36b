/*
 * Lists the three effect kinds: none, alpha pulse and alpha cycle.
 */
package com.prirovia.bookcommon;

enum EffectType {
    EFFECT_NONE, EFFECT_ALPHAPULSE, EFFECT_ALPHACYCLE
}
