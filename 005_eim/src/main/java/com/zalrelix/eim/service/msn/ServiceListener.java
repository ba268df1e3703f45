/*
 * Contract for the MSN service object that keeps per-account state (user data, groups, state,
 * flags, display name), runs the connection lifecycle through connect, disconnect and isReady, and
 * handles invitations and conversation sessions. Listeners of several kinds are registered and
 * unregistered in matching add and remove pairs. Contact and group changes, aliases, styles,
 * pictures and status messages are also issued through it, along with access to the message
 * buffer, the thread pool and the notification connection.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.service.msn.error.IncomingPacket;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.handler.NameStore;
import com.zalrelix.eim.service.invitation.Invitation;
import com.zalrelix.eim.service.msn.listener.CompositeListener;
import com.zalrelix.eim.service.listener.ConnectionListener;
import com.zalrelix.eim.service.listener.ContactListener;
import com.zalrelix.eim.service.listener.InvitationListener;
import com.zalrelix.eim.service.listener.RoutingListener;
import com.zalrelix.eim.service.listener.SessionListener;
import com.zalrelix.eim.service.listener.TransferStateListener;
import com.zalrelix.eim.service.msn.notification.TextStyle;
import com.zalrelix.eim.service.msn.notification.buffer.MessageBuffer;
import com.zalrelix.eim.util.concurrent.ThreadPool;

public interface ServiceListener
{
    /**
     * The interface does not define what reset clears; consult the implementation before relying
     * on it.
     */
    void reset();

    Object getUserData();

    void setUserData(final Object userData);

    RequestQueue[] getGroups();

    void setGroups(final RequestQueue[] groups);

    ClientSession getProfile();

    int getState();

    void setState(final int state);

    int getFlags();

    void setFlags(final int flags);

    String getDisplayName();

    void setDisplayName(final String displayName);

    ServerConfig getPresence();

    RequestQueue getAccount();

    SessionProvider getSessionProvider();

    SessionProvider getFallbackProvider();

    /**
     * The connection properties and settings are both passed in here, so an implementation gets
     * its socket only at connect time.
     */
    void connect(final IPropertiesConnection socket, final MsnSettings settings);

    void disconnect();

    /**
     * The boolean result reports the outcome of the accept-or-decline call; its exact meaning is
     * left to the implementation.
     */
    boolean acceptInvite(final Invitation invitation, final boolean accept);

    void handleInvite(final Invitation invite);

    void setConfirmed(final ConferenceUid conversationUid, final boolean confirmed);

    Session[] getPictures();

    Session getSession(final ConferenceUid conversationUid);

    /**
     * Each listener type has its own add and remove methods under these names, so a listener must
     * be removed with the method matching the one that added it.
     */
    void addEvent(final CompositeListener listener);

    void removeEvent(final CompositeListener listener);

    void removeAlert(final ConnectionListener listener);

    void addAlert(final ConnectionListener listener);

    void removeNotice(final SessionListener listener);

    void addNotice(final SessionListener listener);

    void addRequest(final ContactListener listener);

    void removeRequest(final ContactListener listener);

    void addUpdate(final InvitationListener listener);

    void removeUpdate(final InvitationListener listener);

    void removeFeedback(final TransferStateListener listener);

    void addFeedback(final TransferStateListener listener);

    void addAction(final RoutingListener listener);

    void removeAction(final RoutingListener listener);

    void setContactName(final UidUser contact, final String displayName);

    void setContactStyle(final UidUser contact, final TextStyle style);

    void removeContact(final String contact);

    void removeGroup(final UidGroup group);

    void renameGroup(final UidGroup group, final String name);

    /**
     * Additions take a request GUID while removals take a conversation GUID, so the two calls are
     * not symmetric in what they correlate with.
     */
    void addToList(final MsnListType listType, final UidUser contact, final String group, final String requestGuid);

    void moveContact(final UidUser contact, final String group, final UidGroup toGroup);

    void removeFromList(final MsnListType listType, final UidUser contact, final String group, final String conversationGuid);

    void setContactAlias(final UidUser contact, final AliasKey key, final String alias);

    /**
     * Declares the checked IncomingPacket exception, which every caller must catch or declare.
     */
    void sendStatus(final UidUser contact, final DisplayPicture action, final DisplayPictureListener payload) throws IncomingPacket;

    MessageBuffer getMessageBuffer();

    /**
     * What flush drains is not stated here; getMessageBuffer is the only buffer the interface
     * exposes.
     */
    void flush();

    void setPicture(final EIMPictureData picture);

    boolean isReady();

    ThreadPool getTimer();

    /**
     * The store of the account's own name, aliases and capability flags.
     */
    NameStore getParent();

    /**
     * Sends a command on the notification connection.
     */
    void sendCommand(final ParamCommand command);
}
