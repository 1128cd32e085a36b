/*
 * Per-key score record for ScoreTracker: the current score and how many items were registered
 * under the key.
 */
package com.prirovia.bookcommon;

public final class ScoreEntry {
    final ScoreTracker owner;
    String key;
    int score;
    int count;

    public ScoreEntry(ScoreTracker tracker) {
        owner = tracker;
    }
}
