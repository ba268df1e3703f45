package com.zalrelix.comm.util;

import com.zalrelix.comm.common.ISession;

/**
 * Short description of a session for log lines: "[local -> remote] ".
 */
public final class SessionInfo {
    private SessionInfo() {
    }

    public static String describe(ISession session) {
        if (null == session) {
            return "[no session] ";
        }
        return "[" + session.getLocalAddress() + " -> " + session.getRemoteAddress() + "] ";
    }
}
