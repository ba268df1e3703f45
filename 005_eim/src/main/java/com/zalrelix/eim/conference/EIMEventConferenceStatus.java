/*
 * Conference event reporting one user's move from an old status to a new one, optionally with a
 * reason, a message and the initiating user. The constructor checks the required fields in order
 * and rejects a message whose type is nonzero. toString prints reason and message only when they
 * are present, and never prints the initiator.
 */
package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;

public final class EIMEventConferenceStatus extends EIMEventConference {
    private final String uidUser;
    private final EIMStatusConference statusOld;
    private final EIMStatusConference statusNew;
    private final EIMReasonConference reason;
    private final IMessage message;
    private final String uidUserInitiator;
    public EIMEventConferenceStatus(
            String uidConference, String uidUser,
            EIMStatusConference statusOld, EIMStatusConference statusNew,
            EIMReasonConference reason, IMessage message,
            String uidUserInitiator)
    {
        super(uidConference);
        if (null == uidUser) {
            throw new NullPointerException("uidUser");
        }
        if (null == statusOld) {
            throw new NullPointerException("stateOld");
        }
        if (null == statusNew) {
            throw new NullPointerException("statusNew");
        }
        // Only messages whose getType() returns 0 are accepted; a null message skips the check
        // entirely, so null is allowed.
        if (null != message && message.getType() != 0) {
            throw new IllegalArgumentException("Invalid message type: " + message);
        }
        // 'reason', 'message' and 'uidUserInitiator' can be null
        this.uidUser = uidUser;
        this.statusOld = statusOld;
        this.statusNew = statusNew;
        this.reason = reason;
        this.message = message;
        this.uidUserInitiator = uidUserInitiator;
    }
    public String getUidUser() {
        return uidUser;
    }
    public EIMStatusConference getStatusOld() {
        return statusOld;
    }
    public EIMStatusConference getStatusNew() {
        return statusNew;
    }
    public EIMReasonConference getReason() {
        return reason;
    }
    public IMessage getMessage() {
        return message;
    }
    public String getUidUserInitiator() {
        return uidUserInitiator;
    }
    @Override
    public String toString() {
        // A null reason or message is left out of the text rather than printed as null; for
        // example a Connecting to Connected change with no reason yields only the conference, the
        // user and the two statuses.
        return
            "'Conf Status' : " + super.toString()
            + ", user=" + uidUser
            + ", statusOld=" + statusOld + ", statusNew=" + statusNew
            + ((null != reason) ? ", reason: " + reason : "")
            + ((null != message) ? ", message: " + message : "");
    }
}
