/*
 * Repeating TimerTask whose elapsed counter grows by tickStep on each run. While not stopped, it
 * cancels once owner.touchReleased is set; once elapsed passes ReaderState.turnDuration, it
 * cancels and calls startReading on target, a single time. When stopped, it cancels only after
 * elapsed passes idleDelay.
 */
package com.prirovia.bookcommon;

import java.util.TimerTask;

public final class TimedTriggerTask extends TimerTask {
    final StoryPageView owner;
    StoryPageView target;
    long elapsed;
    long tickStep;
    boolean stopped;
    boolean triggered;

    public TimedTriggerTask(StoryPageView view) {
        owner = view;
        elapsed = 0;
        stopped = false;
        triggered = false;
    }

    @Override
    public void run() {
        if (stopped) {
            if (elapsed > ReaderState.idleDelay) {
                cancel();
                target = null;
            }
        } else if (owner.touchReleased) {
            cancel();
            target = null;
        } else if (!triggered && elapsed > ReaderState.turnDuration) {
            // Example: with tickStep 100 and turnDuration 1000, runs see elapsed as 0, 100 and so
            // on, so the 12th run, at 1100, fires the trigger.
            elapsed = 0;
            cancel();
            triggered = true;
            if (target != null) {
                target.startReading();
            }
            target = null;
        }
        // This runs after the branches, even on the run that cancels. tickStep must be set before
        // scheduling; at 0, elapsed never grows and only touchReleased ends the task.
        elapsed += tickStep;
    }
}
