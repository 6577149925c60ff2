/*
 * Repeats a task on the main thread while started: start posts a tick that reposts itself, and
 * stop clears the flag and removes any pending tick.
 */
package com.zalvolor.refaatmohmdmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start and stop.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once, and the guard keeps a
            // repeated start from posting a second chain of ticks.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
