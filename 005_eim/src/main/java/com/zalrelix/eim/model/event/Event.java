package com.zalrelix.eim.model.event;

/**
 * Root of the events exchanged between a client and its service: incoming events extend
 * BaseEvent, outgoing ones extend Action.
 */
public abstract class Event
{
    protected Event ()
    {
    }
}
