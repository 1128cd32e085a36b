/*
 * Tracks findable items and their scores. register adds one FoundItem per distinct key and group
 * pair, and one ScoreEntry per distinct key whose count is the number of items with that key. It
 * also records a category made by trimming up to two trailing digits from the key. markFound marks
 * an item found and raises its key's score once, computeTotal and scoreFor read the scores with
 * ReaderState.tallyLimit as a cap, and save, load and reset store, restore or clear them. Stored
 * values are indexed by list position, so items must be registered in the same order before load.
 */
package com.prirovia.bookcommon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class ScoreTracker {
    ArrayList foundItems;
    ArrayList scoreEntries;
    ArrayList categories;
    /**
     * -1 selects unslotted preference keys such as SCORES_0; any other value is written into the
     * keys, as in SCORES_2_0 for slot 2.
     */
    int saveSlot;
    /**
     * Set only by computeTotal and cleared by reset; load does not recompute it.
     */
    boolean complete;

    public ScoreTracker() {
        foundItems = new ArrayList();
        scoreEntries = new ArrayList();
        categories = new ArrayList();
        saveSlot = -1;
        complete = false;
    }

    /**
     * Returns the sum of all entry scores. As a side effect it sets complete, which ends true only
     * if, for every category, the scores of entries whose key contains the category reach those
     * entries' summed counts, capped at tallyLimit.
     */
    public int computeTotal() {
        int total = 0;
        String key;
        int found;
        int needed;
        int innerIndex;
        for(int i = 0; i < scoreEntries.size(); i++) {
            total += ((ScoreEntry)scoreEntries.get(i)).score;
        }
        complete = false;
        // Completion is only judged when tallyLimit is 0 or more; otherwise complete stays
        // false.
        if(ReaderState.tallyLimit >= 0) {
            complete = true;
        } else {
            return total;
        }
        // With no categories this loop does nothing and complete stays true.
        for(int j = 0; j < categories.size(); j++) {
            key = (String)categories.get(j);
            needed = 0;
            found = 0;
            for(innerIndex = 0; innerIndex < scoreEntries.size(); innerIndex++) {
                // This is a substring match, not equality: category "star" matches "star1" and
                // "star12", and also any other key that contains "star".
                if(((ScoreEntry)scoreEntries.get(innerIndex)).key.contains(key)) {
                    needed += ((ScoreEntry)scoreEntries.get(innerIndex)).count;
                }
            }
            // Example: star1 count 2 and star2 count 1 need 3; tallyLimit 2 lowers that to
            // 2, and two finds meet it.
            if(needed > ReaderState.tallyLimit) {
                needed = ReaderState.tallyLimit;
            }
            for(int k = 0; k < scoreEntries.size(); k++) {
                if(((ScoreEntry)scoreEntries.get(k)).key.contains((String)categories.get(j))) {
                    found += ((ScoreEntry)scoreEntries.get(k)).score;
                }
            }
            // The first category that falls short makes complete false and stops the remaining
            // checks.
            if(found < needed) {
                complete = false;
                break;
            }
        }
        return total;
    }

    /**
     * Sum of scores for keys containing key, capped at tallyLimit when that is 0 or more.
     */
    public int scoreFor(String key) {
        int found = 0;
        // Example: entries star1 with score 2 and star2 with score 1 give scoreFor("star") = 3, or
        // 2 when tallyLimit is 2.
        for(int i = 0; i < scoreEntries.size(); i++) {
            if(((ScoreEntry)scoreEntries.get(i)).key.contains(key)) {
                found += ((ScoreEntry)scoreEntries.get(i)).score;
            }
        }
        if(ReaderState.tallyLimit >= 0 && found > ReaderState.tallyLimit) {
            found = ReaderState.tallyLimit;
        }
        return found;
    }

    /**
     * Marks the item with this exact key and group as found and returns its key entry's new score.
     * It returns 0 when no such item exists or the item was already found, so a repeat find never
     * counts twice. The score counts finds across all groups that share the key.
     */
    public int markFound(String key, int group) {
        for(int i = 0; i < foundItems.size(); i++) {
            FoundItem item = (FoundItem)foundItems.get(i);
            // Key and group must both match; the same key in another group is a separate item with
            // its own found flag.
            if(item.key.equals(key) && item.group == group) {
                if(!item.found) {
                    item.found = true;
                    for(int j = 0; j < scoreEntries.size(); j++) {
                        if(((ScoreEntry)scoreEntries.get(j)).key.equals(key)) {
                            ((ScoreEntry)scoreEntries.get(j)).score++;
                            // Returns at the first entry with the key; register creates at most
                            // one entry per key.
                            return ((ScoreEntry)scoreEntries.get(j)).score;
                        }
                    }
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Registers an item and updates the per-key counts; a second call with the same key and group
     * returns at once and changes nothing.
     */
    public void register(int group, int points, int weight, String key) {
        int i;
        for(i = 0; i < foundItems.size(); i++) {
            if(((FoundItem)foundItems.get(i)).key.equals(key) && ((FoundItem)foundItems.get(i)).group == group) {
                return;
            }
        }
        FoundItem item = new FoundItem(this);
        item.group = group;
        item.points = points;
        item.weight = weight;
        item.key = key;
        foundItems.add(item);
        for(i = 0; i < scoreEntries.size(); i++) {
            if(((ScoreEntry)scoreEntries.get(i)).key.equals(key)) {
                ((ScoreEntry)scoreEntries.get(i)).count++;
                break;
            }
        }
        // The loop above ends with i equal to the size only when no entry matched, because a match
        // breaks out early; only then is a new entry with count 1 created.
        if(i == scoreEntries.size()) {
            ScoreEntry entry = new ScoreEntry(this);
            entry.key = key;
            entry.score = 0;
            entry.count = 1;
            scoreEntries.add(entry);
            // The range check accepts '0' to '9'. Up to two trailing digits are trimmed to form
            // the category: "star12" becomes "star1" and then "star", "star1" becomes "star",
            // "star" is unchanged. An empty key, or a lone digit such as "7" that trims to empty,
            // makes charAt throw StringIndexOutOfBoundsException.
            char ch = key.charAt(key.length() - 1);
            if(ch > '/' && ch < ':') {
                // trim a trailing digit
                key = key.substring(0, key.length() - 1);
            }
            ch = key.charAt(key.length() - 1);
            if(ch > '/' && ch < ':') {
                key = key.substring(0, key.length() - 1);
            }
            boolean found = false;
            // The category is added only if it is not already listed, so "star1" and "star2" share
            // one "star" category.
            for(i = 0; i < categories.size(); i++) {
                if(((String)categories.get(i)).equals( key )) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                categories.add(key);
            }
        }
    }

    /**
     * Writes each entry's score and each item's found flag under keys built from the list index,
     * e.g. the fourth entry is SCORES_3, or SCORES_2_3 with saveSlot 2.
     */
    public void save() {
        SharedPreferences prefs = ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(saveSlot == -1) {
            for(int i = 0; i < scoreEntries.size(); i++) {
                String scoreKey = String.format("SCORES_%d", i);
                editor.putInt(scoreKey, ((ScoreEntry)scoreEntries.get(i)).score);
            }
            for(int j = 0; j < foundItems.size(); j++) {
                String foundKey = String.format("FOUND_%d", j);
                editor.putBoolean(foundKey, ((FoundItem)foundItems.get(j)).found);
            }
        } else {
            for(int i = 0; i < scoreEntries.size(); i++) {
                String scoreKey = String.format("SCORES_%d_%d", saveSlot, i);
                editor.putInt(scoreKey, ((ScoreEntry)scoreEntries.get(i)).score);
            }
            for(int j = 0; j < foundItems.size(); j++) {
                String foundKey = String.format("FOUND_%d_%d", saveSlot, j);
                editor.putBoolean(foundKey, ((FoundItem)foundItems.get(j)).found);
            }
        }
        editor.commit();
    }

    /**
     * Reads back what save wrote, by list position; keys that are missing give score 0 and found
     * false. Call computeTotal afterwards to refresh complete.
     */
    public void load() {
        SharedPreferences prefs = ReaderState.appContext.getSharedPreferences("BookData", Context.MODE_PRIVATE);
        if(saveSlot == -1) {
            for(int i = 0; i < scoreEntries.size(); i++) {
                String scoreKey = String.format("SCORES_%d", i);
                ((ScoreEntry)scoreEntries.get(i)).score = prefs.getInt(scoreKey, 0);
            }
            for(int j = 0; j < foundItems.size(); j++) {
                String foundKey = String.format("FOUND_%d", j);
                ((FoundItem)foundItems.get(j)).found = prefs.getBoolean(foundKey, false);
            }
        } else {
            for(int i = 0; i < scoreEntries.size(); i++) {
                String scoreKey = String.format("SCORES_%d_%d", saveSlot, i);
                ((ScoreEntry)scoreEntries.get(i)).score = prefs.getInt(scoreKey, 0);
            }
            for(int j = 0; j < foundItems.size(); j++) {
                String foundKey = String.format("FOUND_%d_%d", saveSlot, j);
                ((FoundItem)foundItems.get(j)).found = prefs.getBoolean(foundKey, false);
            }
        }
    }

    /**
     * Clears found flags and scores in memory only; nothing is stored until save is called.
     */
    public void reset() {
        for(int i = 0; i < foundItems.size(); i++) {
            ((FoundItem)foundItems.get(i)).found = false;
        }
        for(int j = 0; j < scoreEntries.size(); j++) {
            ((ScoreEntry)scoreEntries.get(j)).score = 0;
        }
        complete = false;
    }
}
