/* Replacement for the location library's logging (written from this project's callers): logs an uncaught exception, then passes it on. */
package com.marianhello.logging;

import android.content.Context;

public class UncaughtExceptionLogger {
    public static void register(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Handler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Handler(previous));
    }

    private static class Handler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        Handler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            LoggerManager.getLogger(UncaughtExceptionLogger.class).error("Uncaught exception in " + thread.getName(), throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
