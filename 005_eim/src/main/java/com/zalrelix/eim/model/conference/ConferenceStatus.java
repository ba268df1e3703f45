/*
 * Conference event reporting one user's status in a conference, with an optional status message.
 * The constructor passes null attributes to the parent and rejects a null user or status. It also
 * rejects any status whose isIntermediate() returns true, so instances only ever carry
 * non-intermediate statuses. toString appends the user, status and message to the parent's text.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.UidUser;

public final class ConferenceStatus
    extends Conference
{
    private final UidUser             user;
    private final EIMStatusConference status;
    private final StatusMessage message;

    public ConferenceStatus (final ConferenceUid                    uid,
                                             final UidUser             user,
                             final EIMStatusConference status,
                             final StatusMessage message)
        throws NullPointerException,
               IllegalArgumentException
    {
        super (uid, null);
        if (null == user)   throw new NullPointerException ("uidUser");
        if (null == status) throw new NullPointerException ("status");
        // Intermediate statuses are refused with IllegalArgumentException before any field is set,
        // so a refused call produces no object.
        if (status.isIntermediate ())
            throw new IllegalArgumentException ("Invalid status: " +
                                                 status);

        this.user    = user;
        this.status  = status;
        this.message = message;
    }

    public UidUser             getUser    ()
    {
        return user;
    }

    public EIMStatusConference getStatus  ()
    {
        return this.status;
    }

    public StatusMessage getMessage ()
    {
        return this.message;
    }
    
    @Override
    public String toString ()
    {
        return "-> Conference Status: " + super.toString () +
               ", user="    + this.user +
               ", status="  + this.status +
               ", message=" + this.message;
    }
}
