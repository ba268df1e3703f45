/*
 * Outgoing action asking the service to set the owner's status; a null status is rejected at
 * construction, so getStatus never returns null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.EIMStatus;

/**
 * Sets the owner's status on the service.
 */
public final class StatusChangeEvent
    extends Action
{
    private final EIMStatus status;

    public StatusChangeEvent (final EIMStatus status)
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
        return "<- StatusChange: " + this.status;
    }
}
