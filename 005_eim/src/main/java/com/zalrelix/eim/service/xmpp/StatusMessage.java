package com.zalrelix.eim.service.xmpp;

/**
 * What the client learned of its server by service discovery: the JID of the multi-user chat
 * service (the source of the conferences).
 */
public class StatusMessage {

    private volatile String source = null;

    /**
     * @param source the JID of the service that answered with the conference/text identity
     */
    public void setSource(final String source) {
        this.source = source;
    }
}
