/*
 * Repeats a caller's Runnable on the main thread every 500 ms with a tick that reposts itself.
 */
package com.mivorio.dev794332.app991582;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the UI thread every half second from start() until stop(). */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Reposts after the blink runs, so the period is 500 ms plus the time the blink
                // takes.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first means a second start() restarts the cycle instead of running two ticks;
        // the first blink runs at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
