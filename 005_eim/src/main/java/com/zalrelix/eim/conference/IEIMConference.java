package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Set;

/**
 * One conference as seen by this client. Listeners receive EIMEventConference updates after
 * addListener.
 */
public interface IEIMConference {
    /**
     * Declares NullPointerException, for a null listener.
     */
    void addListener(IEIMListenerConference listener)
            throws NullPointerException;
    void removeListener(IEIMListenerConference listener)
            throws NullPointerException;
    /**
     * Current status. See EIMStatusConference for which values count as pending, intermediate or
     * closed.
     */
    EIMStatusConference getStatus();
    String getUid();
    String getTitle();
    int getCountParticipant();
    String[] getListParticipant();
    IEIMManipulatorConference getManipulator();
    /* Throws exception:
     * - IllegalStateException: can be thrown if Conference state is
     *   [Connected, Conneting, Disconnecting] or resonse isn't needed
     *   (``uidUserInitiator'' == ``owner'')
     * - EIMExceptionNet: connection is lost
     */
    void responseInvite(boolean accept, IMessage message)
            throws IllegalStateException, EIMExceptionNet;
    /* Throws exception:
     * - NullPointerException: can be thrown if 'uidUsers' is null
     * - IllegalArgumentException: can be thrown if 'uidUsers' is zero-sized
     *   or message isn't null with wrong type
     * - EIMExceptionConferencePermission: can be thrown if
     *   invite permission is denied.
     */
    void invite(Set<String> uidUsers, IMessage message)
            throws NullPointerException, IllegalArgumentException,
                   EIMExceptionConferencePermission, EIMExceptionNet;
    /**
     * Declares no checked exceptions, unlike the other actions in this interface.
     */
    void disconnectConference();

    /* Throws exception:
     * - NullPointerException: can be thrown if 'message' is null
     * - IllegalArgumentException: can be thrown if 'message' hasn't valid type
     *   (only ``Conference'')
     * - IllegalStateException: can be thrown if Conference state isn't
     *   `Connected`
     * EIMExceptionNet: connection is lost
     */
    void sendMessage(IMessage message)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMExceptionConference, EIMExceptionNet;
}
