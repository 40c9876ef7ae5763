/*
 * Calls a given Runnable on the main thread every half second, from start until stop. The loop
 * Runnable runs the tick and then reposts itself, so a single pending post keeps the cycle going.
 */
package com.mivorio.dev28487.app291093;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed rate until stopped. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first means a repeated start never queues a second loop, which would tick twice
        // per interval; the first tick comes one interval after start, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
