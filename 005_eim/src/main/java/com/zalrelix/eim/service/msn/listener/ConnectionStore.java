package com.zalrelix.eim.service.msn.listener;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;

/**
 * Joins switchboard sessions that a contact invites the user to (RNG).
 */
public interface ConnectionStore {
    /**
     * Connects to the switchboard at host and port and answers the invitation.
     *
     * @param inviter the contact who rang
     * @param cookie the authentication cookie for the switchboard
     * @param sessionId the switchboard session id
     * @param conference the conversation to join, or null for a new one
     * @param sandbox whether the session is limited to the user's own contacts
     */
    void connect(String host, int port, UidUser inviter, String cookie, int sessionId, ConferenceUid conference,
            boolean sandbox);
}
