/*
 * Runs the given task on the main thread every 500 ms until stop, with the first run one interval
 * after start. The same tick object is posted each time, so one removeCallbacks call cancels both
 * the pending first run and any later runs.
 */
package com.mivorio.dev546104.app960961;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped: the screens blink their time
 * label with it while playback is paused.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread built the
     * timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick re-posts itself after each run, which makes it repeat until removeCallbacks
            // drops it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // A second start does not run a second blink.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
