package com.zalrelix.comm.common.support;

/**
 * Names of the session attributes the connector itself sets.
 */
public final class SessionAttributeKeys {
    /**
     * Set while a proxy negotiation runs on the session; holds the negotiator.
     */
    public static final String NEGOTIATOR = SessionAttributeKeys.class.getName() + ".negotiator";

    /**
     * Set from session creation until the user handler is told that the session is open.
     */
    public static final String PENDING_OPEN_KEY = SessionAttributeKeys.class.getName() + ".pendingOpen";

    private SessionAttributeKeys() {
    }
}
