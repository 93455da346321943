/*
 * Calls tick on the main thread every 500 ms. start posts repeat after one interval, repeat runs
 * tick and then posts itself again, and stop removes the pending post.
 */
package com.obtano.bts;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop, to make a view blink.
 */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first keeps a second start from running two chains of posts at once, which
        // would double the tick rate.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
