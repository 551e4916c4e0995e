/*
 * Posts a repeating runnable to a main-looper Handler, so the caller's tick runs on the main
 * thread every INTERVAL_MILLIS until stop. The first tick comes one interval after start, not at
 * once.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed interval between start() and stop(); the screens' tick toggles the elapsed time. */
public class BlinkController {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting itself after each tick keeps the chain going; removeCallbacks(loop) in
            // stop breaks it between ticks.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start does not tick twice as fast. */
    public void start() {
        // Clearing any pending loop first keeps a single chain of posts alive, and restarts the
        // wait from now.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
