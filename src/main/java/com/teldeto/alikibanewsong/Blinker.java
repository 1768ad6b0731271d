/*
 * Repeats a caller's tick on the main looper every 500 ms until stopped; the first tick comes half
 * a second after start().
 */
package com.teldeto.alikibanewsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick every half second on the main thread from start() until stop().
 */
final class Blinker {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing first keeps a repeated start() from running two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
