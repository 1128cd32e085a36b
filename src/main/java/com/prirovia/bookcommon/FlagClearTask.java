/*
 * One-shot TimerTask that, when run, sets advanceRequested on its target view if one was given,
 * then drops the target and cancels itself.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

public final class FlagClearTask extends TimerTask {
    final StoryPageView owner;
    StoryPageView target;

    public FlagClearTask(StoryPageView view) {
        owner = view;
    }

    @Override
    public void run() {
        if (target != null) {
            target.advanceRequested = true;
        }
        target = null;
        cancel();
    }

}
