package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.util.CommLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts executed HTTP requests per host: how many, how many failed and the time they took.
 * Off unless the "NioStatistics" tag is above 0; at 2 and above each request is also logged.
 */
public final class NioStatistics {
    public static final int statisticsLevel = CommLogger.getLogger().getTag("NioStatistics", 0);

    private static final Map<String, long[]> perHost = new HashMap<String, long[]>();

    private NioStatistics() {
    }

    public static void addRequestStatistic(HttpRequest request, boolean failed, long durationMs) {
        String host = request.getHost() + ':' + request.getPort();
        long[] s;
        synchronized (perHost) {
            s = perHost.get(host);
            if (null == s) {
                s = new long[3];
                perHost.put(host, s);
            }
            s[0]++;
            if (failed) {
                s[1]++;
            }
            s[2] += durationMs;
        }
        if (statisticsLevel > 1) {
            CommLogger.getLogger().traceInfo("Statistic", request.getMethod() + ' ' + request.getUrl() + (failed ? " failed" : " done")
                + " in " + durationMs + " ms; " + host + ": " + describe(host));
        }
    }

    /**
     * @return "requests=N, failed=F, avg=T ms" for the host ("host:port"), or null if none ran
     */
    public static String describe(String host) {
        synchronized (perHost) {
            long[] s = perHost.get(host);
            if (null == s) {
                return null;
            }
            return "requests=" + s[0] + ", failed=" + s[1] + ", avg=" + (s[2] / Math.max(1, s[0])) + " ms";
        }
    }
}
