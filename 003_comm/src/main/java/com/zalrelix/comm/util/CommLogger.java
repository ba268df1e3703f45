/*
 * Holds the one logger of the communication library, named "Comm" and built at class loading with
 * a fixed list of category names. Every caller of getLogger gets that same instance, and the
 * constants serve as the category tags in log calls.
 */
package com.zalrelix.comm.util;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.LoggerEx;

/**
 * Holds the singleton logger named "Comm" of the communication library, built with the category
 * names below.
 */
public final class CommLogger {

    /**
     * Tags passed as the category of log calls; for example, NioStatistics logs each request under
     * "Statistic".
     */
    public static final String HTTP_CLIENT = "HTTPCln";
    public static final String HTTP_RAW_RESPONSE = "HTTPRawResp";
    public static final String HTTP_DECODER = "HttpDec";
    public static final String HTTP_ENCODER = "HttpEnc";
    public static final String HTTP_EXECUTE = "HttpExecute";
    public static final String HTTP_PROXY = "HttpProxyHandler";
    public static final String LOG_FILTER = "LogFilter";
    public static final String SESSION = "Session";
    public static final String STATISTIC = "Statistic";
    public static final String TCP_SERVER = "TCPSer";

    /**
     * Only the names listed here reach the LoggerEx constructor, so a constant added above must
     * also be added here to be among them.
     */
    private static final String[] CATEGORIES = {
        HTTP_CLIENT, HTTP_RAW_RESPONSE, HTTP_DECODER, HTTP_ENCODER, HTTP_EXECUTE, HTTP_PROXY,
        LOG_FILTER, SESSION, STATISTIC, TCP_SERVER
    };

    private static final ILogger INSTANCE = new LoggerEx("Comm", CATEGORIES);

    private CommLogger() {
    }

    public static ILogger getLogger() {
        return INSTANCE;
    }
}
