package com.zalrelix.comm.common;

import com.zalrelix.comm.util.CommLogger;

/**
 * Logs exceptions that no handler takes, such as those of the selector threads.
 */
public class ExceptionLogger {
    private static ExceptionLogger instance = new ExceptionLogger();

    public static ExceptionLogger getInstance() {
        return instance;
    }

    public static void setInstance(ExceptionLogger logger) {
        if (null == logger) {
            throw new NullPointerException("logger");
        }
        instance = logger;
    }

    public void log(Throwable cause) {
        CommLogger.getLogger().traceWarn("Session", "Unexpected exception.", cause);
    }
}
