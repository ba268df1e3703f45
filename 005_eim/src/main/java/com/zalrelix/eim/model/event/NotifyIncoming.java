/*
 * Incoming notification from one user, with the time it was received: typing, stopped typing or
 * nudge. The two-argument constructor stamps it with EIMManagerDate's current time. The full
 * constructor checks the type against the three codes and rejects a null sender or timestamp.
 * toString borrows NotifyOutgoing.typeName, which works because both classes use the same codes 1
 * to 3.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;

public final class NotifyIncoming
    extends BaseEvent
{
    public static final int TYPE_TYPING      = 1;
    public static final int TYPE_STOP_TYPING = 2;
    public static final int TYPE_NUDGE = 3;

    private final int     type;
    private final UidUser from;
    private final Date    timestamp;

    public NotifyIncoming (final int         type,
                           final UidUser from)
    {
        this (type, from, EIMManagerDate.getInstance ().getNow ());
    }

    public NotifyIncoming (final int         type,
                           final UidUser  from,
                           final Date           timestamp)
    {
        // Validated inline rather than through NotifyOutgoing.typeName, so a bad type fails with
        // the message "type".
        if (TYPE_TYPING      != type &&
            TYPE_STOP_TYPING != type && 
            TYPE_NUDGE != type)
        {
            throw new IllegalArgumentException ("type");
        }

        if (null == from)      throw new NullPointerException ("uidUserFrom");
        if (null == timestamp) throw new NullPointerException ("timeStamp");

        this.type        = type;
        this.from        = from;
        this.timestamp   = timestamp;
    }

    public int     getType        ()
    {
        return this.type;
    }

    public UidUser getFrom        ()
    {
        return this.from;
    }

    public Date    getTimestamp   ()
    {
        return this.timestamp;
    }

    @Override
    public String toString ()
    {
        return "-> Notify: type=" + NotifyOutgoing.typeName (this.type) +
               ", from="       + this.from +
               ", timeStamp="  + this.timestamp;
    }
}
