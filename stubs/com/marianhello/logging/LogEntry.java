/* Replacement for the location library's logging (written from this project's callers): one recorded log entry. */
package com.marianhello.logging;

import java.util.Date;

public class LogEntry {
    private final int id;
    private final int context;
    private final String level;
    private final String message;
    private final Date timestamp;
    private final String loggerName;
    private final String stackTrace;

    public LogEntry(int id, int context, String level, String message, Date timestamp, String loggerName, String stackTrace) {
        this.id = id;
        this.context = context;
        this.level = level;
        this.message = message;
        this.timestamp = timestamp;
        this.loggerName = loggerName;
        this.stackTrace = stackTrace;
    }

    public int getId() {
        return id;
    }

    public int getContext() {
        return context;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public boolean hasStackTrace() {
        return stackTrace != null;
    }

    public String getStackTrace() {
        return stackTrace;
    }
}
