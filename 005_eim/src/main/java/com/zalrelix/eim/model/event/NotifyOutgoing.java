/*
 * Outgoing notification sent to one user, with a caller-supplied timestamp: typing, stopped typing
 * or nudge. typeName is the label table for these codes and is shared with NotifyIncoming. The
 * constructor calls it only to validate the type.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;

import java.util.Date;

public final class NotifyOutgoing
    extends Action
{
    public static final int TYPE_TYPING      = 1;
    public static final int TYPE_STOP_TYPING = 2;
    public static final int TYPE_NUDGE = 3;

    private final int     type;
    private final UidUser userTo;
    private final Date    timestamp;

    public NotifyOutgoing (final int type,
                           final UidUser  uidUserTo,
                           final Date   timestamp)
    {
        // The result is discarded; the call throws IllegalArgumentException for any code outside 1
        // to 3.
        NotifyOutgoing.typeName (type);
        if (null == uidUserTo)
            throw new NullPointerException ("uidUserTo");

        this.type        = type;
        this.userTo      = uidUserTo;
        // The timestamp may be null; toString then prints timestamp=null.
        this.timestamp   = timestamp;
    }

    public int     getType        ()
    {
        return this.type;
    }

    public UidUser getUserTo ()
    {
        return this.userTo;
    }

    public Date    getTimestamp   ()
    {
        return this.timestamp;
    }

    @Override
    public String toString ()
    {
        return "<- Notify: type=" + typeName (this.type) +
               ", to="        + this.userTo +
               ", timestamp=" + this.timestamp;
    }

    /**
     * Labels include the code; for example, typeName(3) returns "Nudge [3]".
     */
    static public final String typeName (final int type)
        throws IllegalArgumentException
    {
        String result;

        switch (type)
        {
        case TYPE_TYPING:
            result = "Typing [1]";
            break;
        case TYPE_STOP_TYPING:
            result = "StopTyping [2]";
            break;
        case TYPE_NUDGE:
            result = "Nudge [3]";
            break;
        default:
            throw new IllegalArgumentException ("Unknown notification type: " + type);
        }

        return result;
    }
}
