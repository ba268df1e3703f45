package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.model.event.BaseEvent;

public abstract class Conference extends BaseEvent
{
    private final ConferenceUid uid;
    private final Attributes2    attributes;

    /**
     * uid is required. attributes may be null and is kept as given, so changes made through
     * getAttributes affect this conference.
     */
    public Conference( ConferenceUid uid, Attributes2 attributes) throws NullPointerException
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

    final public Attributes2 getAttributes()
    {
        return attributes;
    }

    @Override
    public String toString()
    {
        return "uid=" + uid;
    }

}
