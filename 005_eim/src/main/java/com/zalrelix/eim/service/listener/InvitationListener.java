/*
 * Four invitation callbacks keyed by Session. The received and responded ones also name the
 * UidUser involved, and the start and end ones do not.
 */
package com.zalrelix.eim.service.listener;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.Session;

/**
 * Listener invoked when an invitation initiates or terminates
 * 
 */
public interface InvitationListener {
    void onInvitationStarted(Session session);

    void onInvitationEnded(Session session);

    void onInvitationReceived(Session session, UidUser uidUser);

    void onInvitationResponded(Session session, UidUser uidUser);
}
