/*
 * Incoming counterpart of StatusChangeEvent: the owner's status as the service reports it,
 * required non-null so getStatus never returns null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.EIMStatus;

/**
 * Status of the owner as the service reports it.
 */
public final class StatusUpdateEvent
    extends BaseEvent
{
    private final EIMStatus status;

    public StatusUpdateEvent (final EIMStatus status)
    {
        if (null == status)
            throw new NullPointerException ("status");
        this.status = status;
    }

    public EIMStatus getStatus ()
    {
        return this.status;
    }

    @Override
    public String toString ()
    {
        return "-> StatusUpdate: " + this.status;
    }
}
