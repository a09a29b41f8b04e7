/*
 * Replacement for the location library's logging (written from this project's callers): slf4j
 * loggers that write to Android's log and record each entry, so that the entries can be read
 * back newest first at or above a level.
 */
package com.marianhello.logging;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class LoggerManager {
    /** The oldest entries are dropped past this many. */
    static final int MAX_ENTRIES = 10000;

    /**
     * Entries are held only in this process's memory, at most MAX_ENTRIES of them, and are lost
     * when it ends; the library keeps its log in a SQLite database instead.
     */
    private static final LinkedList<LogEntry> entries = new LinkedList<>();
    private static int lastId = 0;

    public static Logger getLogger(Class<?> forClass) {
        return new RecordingLogger(forClass.getName());
    }

    /**
     * The recorded entries at or above minLevel (TRACE, DEBUG, INFO, WARN or ERROR), newest first,
     * skipping offset of them and giving at most limit.
     */
    public static synchronized Collection<LogEntry> getEntries(int limit, int offset, String minLevel) {
        int min = Level.valueOf(minLevel.toUpperCase()).toInt();
        List<LogEntry> result = new ArrayList<>();
        int skipped = 0;
        for (java.util.Iterator<LogEntry> it = entries.descendingIterator(); it.hasNext() && result.size() < limit; ) {
            LogEntry entry = it.next();
            if (Level.valueOf(entry.getLevel()).toInt() < min) {
                continue;
            }
            if (skipped++ < offset) {
                continue;
            }
            result.add(entry);
        }
        return result;
    }

    private static synchronized void record(Level level, String loggerName, String message, Throwable throwable) {
        String stackTrace = null;
        if (throwable != null) {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            stackTrace = writer.toString();
        }
        entries.add(new LogEntry(++lastId, 0, level.name(), message, new Date(), loggerName, stackTrace));
        if (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }

    private static class RecordingLogger extends LegacyAbstractLogger {
        RecordingLogger(String name) {
            this.name = name;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] arguments, Throwable throwable) {
            String message = MessageFormatter.basicArrayFormat(pattern, arguments);
            record(level, name, message, throwable);
            int priority = level == Level.ERROR ? Log.ERROR : level == Level.WARN ? Log.WARN
                    : level == Level.INFO ? Log.INFO : level == Level.DEBUG ? Log.DEBUG : Log.VERBOSE;
            Log.println(priority, name.substring(name.lastIndexOf('.') + 1),
                    throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
        }

        @Override
        public boolean isTraceEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
