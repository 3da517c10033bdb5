package com.britero.SaludosyBendiciones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis once tick is posted, until tick's callbacks are removed.
 */
public class TitleBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick;
    boolean running;
    /**
     * This is read at every repost, so a change takes effect from the next tick.
     */
    long delayMillis = 500;

    public TitleBlinker(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The runnable reposts itself after each run. Only handler.removeCallbacks(tick)
                // ends the loop.
                handler.postDelayed(this, delayMillis);
            }
        };
    }
}
