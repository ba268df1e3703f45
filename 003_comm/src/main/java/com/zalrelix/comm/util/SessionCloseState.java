package com.zalrelix.comm.util;

import com.zalrelix.comm.common.ISession;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes of a session that closed, to hand on to the session that replaces it.
 * Attributes whose key starts with {@link ISession#PERS_SESSION_PREFIX} belong to one
 * connection only and are not kept.
 */
public class SessionCloseState {
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private boolean closed = false;

    public void save(ISession session) {
        attributes.clear();
        for (String key : session.getAttributeKeys()) {
            if (!key.startsWith(ISession.PERS_SESSION_PREFIX)) {
                attributes.put(key, session.getAttribute(key));
            }
        }
    }

    /**
     * Saves the session's attributes and notes that it is closed.
     */
    public void markClosed(ISession session) {
        save(session);
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Sets the saved attributes on the new session, keeping those it already has.
     */
    public void restore(ISession session) {
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            if (!session.containsAttribute(e.getKey())) {
                session.setAttribute(e.getKey(), e.getValue());
            }
        }
    }
}
