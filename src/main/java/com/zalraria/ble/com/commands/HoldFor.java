/*
 * Completes with true after duration milliseconds, posted on the main looper; the default of 0
 * finishes on a later main-loop turn.
 */
package com.zalraria.ble.com.commands;

import android.os.Handler;

import com.marianhello.logging.LoggerManager;

public class HoldFor extends Command<Boolean> {
    private long duration = 0;

    public HoldFor() {
        this.logger = LoggerManager.getLogger(HoldFor.class);
    }

    /**
     * Keeps the base Command logger, unlike the no-argument constructor.
     */
    public HoldFor(long duration) {
        this.duration = duration;
    }

    @Override
    public void execute() {
        final Handler pauseHandler = new Handler(this.delegate.getContext().getMainLooper());
        pauseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(true);
            }
        }, this.duration);
    }
}
