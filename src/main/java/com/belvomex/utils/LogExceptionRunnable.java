package com.belvomex.utils;

import java.util.logging.Logger;

/**
 * Runs the wrapped runnable and logs what it throws instead of passing it on, so a scheduled
 * executor keeps running it (an executor drops a periodic task after its first exception).
 */
public final class LogExceptionRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(LogExceptionRunnable.class.getName());

    private final Runnable runnable;

    public LogExceptionRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            log.severe(ExceptionUtils.getStackTraceString(e));
        }
    }
}
