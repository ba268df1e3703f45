package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.util.CommLogger;

/**
 * Resolves the connect timeout of connection properties: a negative value stands for the
 * default, taken from the "ConnectTimeoutNio" tag (60 s if unset).
 */
public final class TimeoutFormatter {
    private static final int DEFAULT_TIMEOUT_MS;

    static {
        int t = CommLogger.getLogger().getTag("ConnectTimeoutNio", 60000);
        DEFAULT_TIMEOUT_MS = t >= 0 ? t : 60000;
    }

    private TimeoutFormatter() {
    }

    /**
     * @return the timeout in milliseconds to use for the given one
     */
    public static int format(int timeoutMs) {
        return timeoutMs < 0 ? DEFAULT_TIMEOUT_MS : timeoutMs;
    }
}
