/*
 * Creates the named Logger on first use with double-checked locking, so later calls read the
 * volatile field without locking.
 */
package app.util;

import java.util.logging.Logger;

/**
 * Thread-safe lazy logger initialization helper.
 */
public final class LazyLogger {

    public final String loggerName;
    public volatile Logger logger;
    public final Object lock = new Object();

    public LazyLogger(Class<?> clazz) {
        this.loggerName = clazz.getName();
    }

    public Logger getLogger() {
        Logger current = logger;
        if (current != null) return current;
        synchronized (lock) {
            // Re-read under the lock so that a thread which waited uses the logger another thread
            // already stored.
            current = logger;
            if (current == null) {
                current = Logger.getLogger(loggerName);
                logger = current;
            }
            return current;
        }
    }
}
