package com.zalrelix.eim.service.msn.handler;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;

/**
 * Opens switchboard connections for the notification session.
 */
public interface ChannelHandler {
    /**
     * Connects to the switchboard at host and port with the cookie the server gave.
     *
     * @param inviter the contact who invited the user, or null for a session the user asked for
     * @param sessionId the switchboard session id to answer, 0 for a new session
     * @param conference the conversation the session is for, or null
     * @param sandbox whether the session is limited to the user's own contacts
     */
    void openChannel(String host, int port, UidUser inviter, String cookie, int sessionId, ConferenceUid conference,
            boolean sandbox);
}
