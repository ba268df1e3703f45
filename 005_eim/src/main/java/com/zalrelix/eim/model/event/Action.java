package com.zalrelix.eim.model.event;

/**
 * Event going from the client to the service.
 */
public abstract class Action
    extends Event
{
    protected Action ()
    {
    }
}
