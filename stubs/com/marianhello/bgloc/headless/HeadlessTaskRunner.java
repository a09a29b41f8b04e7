/* Stand-in for the location library's headless task runner: running a JS function needs a JS engine, which a JVM lacks, so each task is answered through onError. */
package com.marianhello.bgloc.headless;

import android.content.Context;

public class HeadlessTaskRunner {
    private String mFunction;

    public HeadlessTaskRunner(Context context) {
    }

    public void setFunction(String function) {
        mFunction = function;
    }

    public void runTask(Task task) {
        task.onError(mFunction == null ? "No headless function set"
                : "No JS engine to run the headless function for " + task);
    }
}
