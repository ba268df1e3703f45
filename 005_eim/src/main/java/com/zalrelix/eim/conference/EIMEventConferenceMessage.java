/*
 * Conference event carrying a chat message; the base constructor rejects a null conference uid
 * before the message is checked, so both are required.
 */
package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;

public final class EIMEventConferenceMessage extends EIMEventConference {
    private final IMessage message;
    public EIMEventConferenceMessage(String uidConference, IMessage message) {
        super(uidConference);
        if (null == message) {
            throw new NullPointerException("message");
        }
        this.message = message;
    }
    public IMessage getMessage() {
        return message;
    }
    @Override
    public String toString() {
        return "'Conf Message' : " + super.toString() + ", message=" + message;
    }
}
