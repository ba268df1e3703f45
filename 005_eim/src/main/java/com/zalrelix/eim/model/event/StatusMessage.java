/*
 * Incoming event pairing a user with an EIMStatus. Both are required non-null, so the final
 * getters never return null. This class is distinct from the StatusMessage in
 * com.zalrelix.eim.model that ConferenceStatus imports.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.UidUser;

public final class StatusMessage
    extends BaseEvent
{
    private final UidUser   user;
    private final EIMStatus status;

    public StatusMessage (final UidUser   user,
                          final EIMStatus status)
    {
        if (null == user)   throw new NullPointerException ("uidUser");
        if (null == status) throw new NullPointerException ("status");

        this.user   = user;
        this.status = status;
    }

    public final UidUser   getUser   ()
    {
        return user;
    }

    public final EIMStatus getStatus ()
    {
        return status;
    }

    @Override
    public String toString ()
    {
        return "-> Status: uidUser=" + this.user +
               ", status="  + this.status;
    }
}
