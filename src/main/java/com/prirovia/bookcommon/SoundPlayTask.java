/*
 * One-shot TimerTask that plays soundName with SoundManager.playUnlessPlaying at
 * ReaderState.tallyWordVolume and then cancels itself; set soundName before scheduling.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

public final class SoundPlayTask extends TimerTask {
    final StoryPageView owner;
    String soundName;

    public SoundPlayTask(StoryPageView view) {
        owner = view;
    }

    @Override
    public void run() {
        SoundManager.playUnlessPlaying(soundName, ReaderState.tallyWordVolume);
        cancel();
    }
}
