/* Replacement for the location library's location headless task (written from this project's callers). */
package com.marianhello.bgloc.headless;

import com.marianhello.bgloc.data.BackgroundLocation;

public abstract class LocationTask extends Task {
    public LocationTask(BackgroundLocation payload) {
        super(payload);
    }
}
