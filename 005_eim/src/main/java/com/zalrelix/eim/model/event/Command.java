package com.zalrelix.eim.model.event;

/**
 * Incoming change of the contact lists (groups, users, permit mode), applied by the owner model.
 */
public abstract class Command
    extends BaseEvent
{
    protected Command ()
    {
    }
}
