/* Replacement for the location library's headless task (written from this project's callers): a named payload for a JS function, answered through onResult or onError. */
package com.marianhello.bgloc.headless;

import android.os.Parcelable;

public abstract class Task {
    private final Parcelable payload;

    protected Task(Parcelable payload) {
        this.payload = payload;
    }

    public abstract void onError(String error);

    public abstract void onResult(String result);

    @Override
    public String toString() {
        return getClass().getSuperclass().getSimpleName() + "[" + payload + "]";
    }
}
