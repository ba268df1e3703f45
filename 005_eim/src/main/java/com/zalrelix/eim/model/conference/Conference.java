/*
 * Abstract event that identifies a conference by a required uid and carries its attribute set. The
 * constructor rejects a null uid but accepts null attributes, and toString reports only the uid.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.event.BaseEvent;

public abstract class Conference extends BaseEvent
{
    private final ConferenceUid uid;
    private final ConferenceAttributes    attributes;

    public Conference( ConferenceUid uid, ConferenceAttributes attributes) throws NullPointerException
    {
        if( null == uid )
            throw new NullPointerException("uidConference");

        this.uid = uid;
        this.attributes = attributes;
    }

    final public ConferenceUid getUid()
    {
        return uid;
    }

    final public ConferenceAttributes getAttributes()
    {
        return attributes;
    }

    @Override
    public String toString()
    {
        return "uid=" + uid;
    }

}
