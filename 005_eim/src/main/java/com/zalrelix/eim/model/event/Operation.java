package com.zalrelix.eim.model.event;

/**
 * Outgoing change of the contact lists (groups, users, permit mode) asked of the service.
 */
public abstract class Operation
    extends Action
{
    protected Operation ()
    {
    }
}
