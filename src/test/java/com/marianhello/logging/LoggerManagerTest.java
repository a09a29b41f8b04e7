/*
 * Logs one message at each level through a LoggerManager logger and reads them back with
 * getEntries(limit, offset, minimum level name). Entries come newest first, leaving out those
 * below the level, whose name is accepted in lower or upper case. Each entry carries the formatted
 * message, the level, the logger name and, when a throwable was passed, its stack trace.
 */
package com.marianhello.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerManagerTest {

    @Test
    public void entriesRecordedNewestFirstAtOrAboveLevel() {
        Logger logger = LoggerManager.getLogger(LoggerManagerTest.class);
        logger.debug("debug {}", 1);
        logger.info("info {}", 2);
        logger.warn("warn {}", 3);
        // 4 fills the placeholder, and the trailing exception becomes the entry's stack trace
        // rather than a format argument.
        logger.error("error {}", 4, new IllegalStateException("broken"));
        logger.trace("trace {}", 5);

        // The newest entry, at TRACE, is below the level asked.
        List<LogEntry> entries = new ArrayList<>(LoggerManager.getEntries(3, 0, "debug"));
        assertEquals(3, entries.size());
        assertEquals("error 4", entries.get(0).getMessage());
        assertEquals("ERROR", entries.get(0).getLevel());
        assertEquals(LoggerManagerTest.class.getName(), entries.get(0).getLoggerName());
        assertTrue(entries.get(0).getStackTrace().contains("IllegalStateException: broken"));
        assertEquals("warn 3", entries.get(1).getMessage());
        assertFalse(entries.get(1).hasStackTrace());
        assertEquals("info 2", entries.get(2).getMessage());
        // Ids grow with each entry logged, so the newer error has a larger id than the warning.
        assertTrue(entries.get(0).getId() > entries.get(1).getId());

        // At WARN, after skipping the newest (the error), the warning comes next.
        entries = new ArrayList<>(LoggerManager.getEntries(1, 1, "WARN"));
        assertEquals(1, entries.size());
        assertEquals("warn 3", entries.get(0).getMessage());
        // At TRACE nothing is filtered out, so the newest entry, the trace message, comes first.
        assertEquals("trace 5", LoggerManager.getEntries(1, 0, "TRACE").iterator().next().getMessage());
    }
}
