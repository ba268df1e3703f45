/*
 * Base for session components. It holds the collaborators passed at construction, a cookie
 * collection that is set once later, and log helpers that prefix each message with the owning
 * identity. Whether debug output is written is decided once in the constructor, so later changes
 * to log levels do not affect logDebug.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.util.Collection;

abstract class LoggingComponent {

    protected static final EIMLogger LOG = EIMLogger.getInstance();

    private final com.zalrelix.eim.dev.EIMLogger.LogModule logType;

    protected final boolean debugEnabled;
    protected final IdentityManager owner;
    protected final MainConnector responseHandler;
    protected final ClientSettings transport;
    protected final IdentifyListener listener;
    protected final StatusListener sessionStore;
    protected final AbstractSession requestBuilder;
    protected final ProtocolSession callback;
    protected Collection<Cookie> cookies;

    LoggingComponent(EIMLogger.LogModule logType, IdentityManager owner, ClientSettings transport, MainConnector responseHandler,
            IdentifyListener listener, StatusListener sessionStore, AbstractSession requestBuilder, ProtocolSession callback) {
        this.logType = logType;
        this.debugEnabled = LOG.canLogInfo(logType);
        this.owner = owner;
        this.transport = transport;
        this.responseHandler = responseHandler;
        this.listener = listener;
        this.sessionStore = sessionStore;
        this.requestBuilder = requestBuilder;
        this.callback = callback;
    }

    /* package */final void setCookies(Collection<Cookie> cooks) {
        // Cookies may be set only once and never to null; the already-set check runs first, so a
        // second call throws IllegalStateException even with a null argument.
        if (null != cookies) {
            throw new IllegalStateException("Cookies are already defined");
        }
        if (null == cooks) {
            throw new NullPointerException("cookies");
        }
        cookies = cooks;
    }

    protected void validateCookies() throws IllegalStateException {
        // Callers must have set a non-empty collection; unset and empty are both rejected.
        if ((null == cookies) || (0 >= cookies.size())) {
            throw new IllegalStateException("Cookies are not specified");
        }
    }

    @Override
    public String toString() {
        // Concatenating with an empty string yields "null" for a null owner instead of throwing.
        return owner + "";
    }

    protected final void logDebug(String message) {
        if (debugEnabled) {
            LOG.traceInfo(logType, owner + ": " + message);
        }
    }

    protected final void logInfo(String message) {
        // The levels do not follow the method names: logInfo writes at warn level, and logWarning
        // below writes at error level.
        LOG.traceWarn(logType, owner + ": " + message);
    }

    protected final void logError(Throwable t) {
        LOG.traceWarnWithError(logType, owner.toString(), t);
    }

    protected final void logErrorWithMessage(String message, Throwable t) {
        // A null message leaves only the owner text before the error.
        LOG.traceWarnWithError(logType, owner + ((null != message) ? ": " + message : ""), t);
    }

    protected final void logWarning(String message) {
        LOG.traceErr(logType, owner + ": " + message);
    }

    protected final void logFatal(Throwable t) {
        LOG.traceErrWithError(logType, owner.toString(), t);
    }

    protected final void logFatalWithMessage(String message, Throwable t) {
        LOG.traceErrWithError(logType, owner + ((null != message) ? ": " + message : ""), t);
    }

}
