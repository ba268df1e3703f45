package com.zalrelix.eim.model.event;

/**
 * Event coming from the service to the client.
 */
public abstract class BaseEvent
    extends Event
{
    protected BaseEvent ()
    {
    }
}
