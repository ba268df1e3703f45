/*
 * Builds a log text from SessionInfo's "[local -> remote] " part followed by the session's
 * connection state, traffic mask and byte counts.
 */
package com.zalrelix.comm.util;

import com.zalrelix.comm.common.ISession;

/**
 * Longer description of a session, with its state and traffic, for log lines.
 */
public final class SessionDescriber {
    private SessionDescriber() {
    }

    public static String describe(ISession session) {
        if (null == session) {
            return "Session=null";
        }
        StringBuilder sb = new StringBuilder(128);
        // SessionInfo ends with "] ", so the result reads "Session=[l -> r] connected=true,
        // closing=false, mask=…", with no comma needed before "connected".
        sb.append("Session=").append(SessionInfo.describe(session));
        sb.append("connected=").append(session.isConnected());
        sb.append(", closing=").append(session.isClosing());
        sb.append(", mask=").append(session.getTrafficMask());
        sb.append(", read=").append(session.getReadBytes());
        sb.append(", written=").append(session.getWrittenBytes());
        return sb.toString();
    }
}
