/*
 * Incoming instant message from a user, with flags for a message stored while the owner was
 * offline and for one sent by the service itself. Three constructors chain into the four-argument
 * one, so text and sender are always checked and a flag not given is false.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.UidUser;

/**
 * Instant message received from a user. An offline message was stored by the service while the
 * owner was away; a system message comes from the service itself.
 */
public final class IncomingMessageEvent
    extends BaseEvent
{
    private final StatusMessage messageText;
    private final UidUser       from;
    private final boolean       offline;
    private final boolean       system;

    public IncomingMessageEvent (final StatusMessage messageText,
                                 final UidUser       from)
    {
        // A plain live message: neither offline nor system.
        this (messageText, from, false, false);
    }

    public IncomingMessageEvent (final StatusMessage messageText,
                                 final UidUser       from,
                                 final boolean       offline)
    {
        // Used when only the offline state is known; the system flag stays false.
        this (messageText, from, offline, false);
    }

    public IncomingMessageEvent (final StatusMessage messageText,
                                 final UidUser       from,
                                 final boolean       offline,
                                 final boolean       system)
    {
        // Both flags may be true together; the constructor does not rule that combination out.
        if (null == messageText) throw new NullPointerException ("messageText");
        if (null == from)        throw new NullPointerException ("uidFrom");
        this.messageText = messageText;
        this.from        = from;
        this.offline     = offline;
        this.system      = system;
    }

    public StatusMessage getMessageText ()
    {
        return this.messageText;
    }

    public UidUser getFrom ()
    {
        return this.from;
    }

    public boolean isOffline ()
    {
        return this.offline;
    }

    public boolean isSystem ()
    {
        return this.system;
    }

    @Override
    public String toString ()
    {
        // Both flags are logged so offline and system messages can be told apart in traces.
        return "-> Message: from=" + this.from +
               ", offline=" + this.offline +
               ", system=" + this.system +
               ", message=" + this.messageText;
    }
}
