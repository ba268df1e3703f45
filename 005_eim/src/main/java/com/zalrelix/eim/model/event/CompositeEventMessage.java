package com.zalrelix.eim.model.event;

import java.util.Collection;

/**
 * Composite event built by the services from a list of events.
 */
public final class CompositeEventMessage
    extends CompositeEvent
{
    public CompositeEventMessage (final Collection<? extends BaseEvent> events)
    {
        super (events);
    }
}
