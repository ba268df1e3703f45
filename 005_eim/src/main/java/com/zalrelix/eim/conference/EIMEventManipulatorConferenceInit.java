/*
 * Manipulator event announcing a conference being initialised, with a required conference type;
 * toString reports only the uid and the type.
 */
package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;

public final class EIMEventManipulatorConferenceInit
        extends EIMEventManipulatorConference
{
    private final EIMTypeConference type;
    public EIMEventManipulatorConferenceInit(
            String uidConference, EIMTypeConference type)
            throws NullPointerException
    {
        super(uidConference);
        if (null == type) {
            throw new NullPointerException("type");
        }
        this.type = type;
    }
    public EIMTypeConference getType() {
        return type;
    }
    /**
     * Always returns null, since this event stores no user.
     */
    public String getUser() {
        return null;
    }
    /**
     * Always returns null, since this event stores no message.
     */
    public IMessage getMessage() {
        return null;
    }
    @Override
    public String toString() {
        return "'Conf Init' : " + super.toString() + ", type=" + type;
    }
}
