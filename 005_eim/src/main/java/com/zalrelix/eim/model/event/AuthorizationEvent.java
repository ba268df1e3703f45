/*
 * Immutable incoming event carrying one authorization answer or request from a user; the
 * constructor rejects a null user, while the type code and the optional message are stored as
 * given.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;

/**
 * Authorization answer or request received from a user: 1 accepted, 2 declined, 3 requested
 * (the types of AuthMessage). The message may be null.
 */
public final class AuthorizationEvent
    extends BaseEvent
{
    private final int     type;
    private final UidUser user;
    private final String  message;

    public AuthorizationEvent (final int     type,
                               final UidUser user,
                               final String  message)
    {
        // The type is not range-checked here, so any int passes; only the user is required.
        if (null == user) throw new NullPointerException ("uidUser");
        this.type    = type;
        this.user    = user;
        this.message = message;
    }

    public int getType ()
    {
        return this.type;
    }

    public UidUser getUser ()
    {
        return this.user;
    }

    public String getMessage ()
    {
        return this.message;
    }

    @Override
    public String toString ()
    {
        // The message is printed inside quotes, so a null message shows as 'null'.
        return "-> Authorization: type=" + this.type +
               ", user=" + this.user +
               ", message='" + this.message + '\'';
    }
}
