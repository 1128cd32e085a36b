package com.prirovia.bookcommon;

import java.util.TimerTask;

public final class SoundPlayTask extends TimerTask {
    final BookPageView2 owner;
    String soundName;

    public SoundPlayTask(BookPageView2 view) {
        owner = view;
    }

    @Override
    public void run() {
        SoundManager.playUnlessPlaying(soundName, ReaderState.midpoint);
        // Cancelling inside run makes the task fire at most once.
        cancel();
    }
}
