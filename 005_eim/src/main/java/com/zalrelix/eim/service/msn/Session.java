package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.messenger.Transfer;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.notification.IncomingPacket;

import java.util.Set;

/**
 * One server connection: its configuration, the signed-in user, contacts, conference id and
 * registered packet handlers.
 */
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
}
