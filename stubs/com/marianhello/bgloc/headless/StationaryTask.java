/* Replacement for the location library's stationary headless task (written from this project's callers). */
package com.marianhello.bgloc.headless;

import com.marianhello.bgloc.data.BackgroundLocation;

public abstract class StationaryTask extends Task {
    public StationaryTask(BackgroundLocation payload) {
        super(payload);
    }
}
