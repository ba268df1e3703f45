/*
 * Outgoing request for one user's details; the constructor rejects a null user, so getUser never
 * returns null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;

public final class GetDetailsMessage
    extends Action
{
    private final UidUser user;

    public GetDetailsMessage (final UidUser user)
    {
        if (null == user) throw new NullPointerException ("uidUser");

        this.user = user;
    }

    public final UidUser getUser ()
    {
        return user;
    }

    @Override
    public String toString ()
    {
        return "<- GetDetails. uidUser=" + this.user;
    }
}
