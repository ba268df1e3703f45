package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.util.Set;

/**
 * Creates, looks up and joins conferences. Listeners receive EIMEventManipulatorConference events.
 */
public interface IEIMManipulatorConference {
    String getOwnerName();
    /**
     * Looks up a conference by uid. A failure is reported as EIMExceptionConference.
     */
    IEIMConference getConference(String uidConference)
           throws EIMExceptionConference;
    /* Throws exception:
     * (NOTE); [EIMExceptionConference, EIMExceptionNet] = IO-Exception
     * - EIMExceptionNet: connection is lost
     * - EIMExceptionConference: server error
     */
    String createConference(String title, final char[] password)
            throws EIMExceptionConference, EIMExceptionNet;
    /* Throws exception:
     * (NOTE): [EIMExceptionConference, EIMExceptionNet] = IO-Exception
     * - NullPointerException: can be thrown if 'uidUsers' or 'message' is null
     * - IllegalArgumentException: can be thrown if 'uidUsers' size is zero
     *   or 'message' has invalid type ('Conference')
     * - EIMExceptionNet: connection is lost
     * - EIMExceptionConference: server error
     */
    String createConference(
            String title, final char[] password,
            Set<String> uidUsers, IMessage message)
            throws EIMExceptionConference, EIMExceptionNet,
                   NullPointerException, IllegalArgumentException;
    /* Throws exception:
     * (NOTE): [EIMExceptionConference, EIMExceptionNet] = IO-Exception
     * - EIMExceptionNet: connection is lost
     * - EIMExceptionConference: server error
     */
    void connectConference(String uidConference, final char[] password)
            throws EIMExceptionConference, EIMExceptionNet;
    String[] getListConference();
    /**
     * Unlike IEIMConference, listener registration here declares no NullPointerException.
     */
    void addListener(IEIMListenerManipulatorConference listener);
    void removeListener(IEIMListenerManipulatorConference listener);
}
