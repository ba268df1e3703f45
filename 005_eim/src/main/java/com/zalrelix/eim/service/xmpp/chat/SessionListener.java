package com.zalrelix.eim.service.xmpp.chat;

/**
 * Notified when the session changes
 */
public interface SessionListener {

    /**
     * Called after a session change
     * @param connection the connection of the session
     */
    void onSession(AbstractXmppConnection connection);
}
