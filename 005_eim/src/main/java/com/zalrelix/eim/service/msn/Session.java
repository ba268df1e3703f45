/*
 * These are the operations of one messaging session, which is either a chat with one contact or a
 * conference of several. It covers the connection (connect, getState, disconnect), the packets
 * incoming and outgoing through registered BaseCommand handlers, the contact set and invitees, and
 * sending plain text, styled text, typing notifications and nudges. It also carries the server
 * configuration, the local user and an optional conference id, which can be read and replaced.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.messenger.Transfer;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.notification.IncomingPacket;
import com.zalrelix.eim.service.msn.notification.NudgeNotification;
import com.zalrelix.eim.service.msn.notification.TextStyle;
import com.zalrelix.eim.service.msn.notification.TypingNotification;

import java.util.Set;

public interface Session {
    ServerConfig getServerConfig();

    UidUser getUser();
    
    ConferenceUid getConferenceUid();
    
    void setConferenceUid(ConferenceUid conferenceUid);

    ServiceListener getStatusInfo();

    Transfer[] getTransfers();

    Set<UidUser> getContacts();

    boolean isContact(UidUser friend);

    boolean isConnected();
    
    ParamCommand getOutgoingPacket();
    
	public ParamCommand getLastPacket();

    /** Connect to the server */
    void connect();

    int getState();

    void disconnect();

    /** Remove a contact */
    void removeContact(UidUser friend);

    void setDisplayName(String displayName);

    boolean processPacket(IncomingPacket listener, boolean justRegistered);

    void dispatchPacket(IncomingPacket listener);

    boolean registerHandler(BaseCommand handler, boolean justRegistering);

    void unregisterHandler(BaseCommand handler);

    /** Whether the session is a conference of several contacts rather than a chat with one */
    boolean isConference();

    /** Invite a contact into the session */
    void addInvitee(UidUser invitee);

    void sendMessage(String text);

    void sendStyledMessage(TextStyle text);

    void sendNotification(TypingNotification typing);

    void sendNudge(NudgeNotification nudge);
}
