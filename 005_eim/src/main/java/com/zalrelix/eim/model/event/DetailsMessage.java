/*
 * Incoming event delivering a user's details together with an operation code and a notify flag.
 * Both constructors require a non-null uid and details, and hand the operation to
 * EIMDetailsUser.validateOperation. The three-argument form sets notify to true. toString prints
 * the details on a new line after the uid and operation.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidUser;

public final class DetailsMessage
    extends BaseEvent
{
    private final UidUser     uid;
    private final EIMDetailsUser  details;
    private final int             operation;
    /**
     * Defaults to true through the short constructor; it is only stored and read back through
     * isNotify.
     */
    private final boolean         notify;

    public DetailsMessage (final UidUser             uid,
                           final EIMDetailsUser          details,
                           final int                     operation)
    {
        this (uid, details, operation, true);
    }

    public DetailsMessage (final UidUser             uid,
                           final EIMDetailsUser          details,
                           final int                     operation,
                           final boolean                 notify)

    {
        if (null == uid)        throw new NullPointerException ("uidUser");
        if (null == details)    throw new NullPointerException ("details");
        // Runs after the null checks and before any field is set, so the accepted operation codes
        // are whatever EIMDetailsUser.validateOperation allows.
        EIMDetailsUser.validateOperation (operation);

        this.uid       = uid;
        this.details   = details;
        this.operation = operation;
        this.notify    = notify;
    }

    public final UidUser             getUser      ()
    {
        return this.uid;
    }

    public final EIMDetailsUser                  getDetails   ()
    {
        return this.details;
    }

    public int                             getOperation ()
    {
        return this.operation;
    }

    public boolean                         isNotify     ()
    {
        return this.notify;
    }

    @Override
    public String toString ()
    {
        return "-> Details: uidUser=" + this.uid +
               ", oper=" + this.operation + ", details:\n" + this.details;
    }
}
