/* Replacement for the location library's activity headless task (written from this project's callers). */
package com.marianhello.bgloc.headless;

import com.marianhello.bgloc.data.BackgroundActivity;

public abstract class ActivityTask extends Task {
    public ActivityTask(BackgroundActivity payload) {
        super(payload);
    }
}
