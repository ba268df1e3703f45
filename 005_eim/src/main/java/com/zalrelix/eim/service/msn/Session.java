package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.EIMUidUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.messenger.notification.PacketListener;
import com.zalrelix.eim.service.messenger.protocol.PacketHandler;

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

    ResponseHandler getStatusInfo();

    FileTransfer[] getTransfers();

    /**
     * Contacts come back as EIMUidUser, while isContact and removeContact accept any UidUser.
     */
    Set<EIMUidUser> getContacts();

    boolean isContact(UidUser friend);

    boolean isConnected();
    
    OutgoingPacket getOutgoingPacket();
    
	public OutgoingPacket getLastPacket();

    /** Connect to the server */
    void connect();

    int getState();

    void disconnect();

    /** Remove a contact */
    void removeContact(UidUser friend);

    void setDisplayName(String displayName);

    boolean processPacket(PacketListener listener, boolean justRegistered);

    void dispatchPacket(PacketListener listener);

    boolean registerHandler(PacketHandler handler, boolean justRegistering);

    void unregisterHandler(PacketHandler handler);
}
