/*
 * Bundles several incoming events into one, copying the given collection so later changes to the
 * caller's collection do not reach it, and hands them back as an enumeration in the copied order.
 */
package com.zalrelix.eim.model.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Several incoming events delivered together, in order.
 */
public class CompositeEvent
    extends BaseEvent
{
    private final List<BaseEvent> events;

    public CompositeEvent (final Collection<? extends BaseEvent> events)
    {
        if (null == events) throw new NullPointerException ("events");
        this.events = new ArrayList<BaseEvent> (events);
    }

    public Enumeration<BaseEvent> getEvents ()
    {
        return Collections.enumeration (this.events);
    }

    @Override
    public String toString ()
    {
        return "-> Composite: " + this.events;
    }
}
