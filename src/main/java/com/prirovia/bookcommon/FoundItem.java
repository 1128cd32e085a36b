/*
 * One findable item in a ScoreTracker: its key, group, points, weight and a found flag that starts
 * false.
 */
package com.prirovia.bookcommon;

public final class FoundItem {
    final ScoreTracker owner;
    boolean found;
    int weight;
    int group;
    int points;
    String key;

    public FoundItem(ScoreTracker tracker) {
        owner = tracker;
        found = false;
    }
}
