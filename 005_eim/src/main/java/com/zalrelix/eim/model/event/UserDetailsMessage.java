/*
 * Outgoing action to change a contact's details, carrying the user's uid, the new and old details,
 * an operation code and a set of groups. The constructor rejects a null uid or null details. It
 * validates the operation through EIMDetailsUser.validateOperation before storing anything. The
 * group set is not checked and is returned by reference; toString leaves it out and prints the new
 * and old details on separate lines.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;

import java.util.Set;

public final class UserDetailsMessage
    extends Action
{
    private final UidUser             uid;
    private final EIMDetailsUser          detailsNew;
    private final EIMDetailsUser          detailsOld;
    private final int                     operation;
    private final Set<UidGroup> groups;

    public UserDetailsMessage (final UidUser             uid,
                               final EIMDetailsUser          detailsNew,
                               final EIMDetailsUser          detailsOld,
                               final int                     operation,
                               final Set<UidGroup> groups)

    {
        if (null == uid)        throw new NullPointerException ("uidUser");
        if (null == detailsNew) throw new NullPointerException ("detailsNew");
        if (null == detailsOld) throw new NullPointerException ("detailsOld");
        EIMDetailsUser.validateOperation (operation);
        
        this.uid        = uid;
        this.detailsNew = detailsNew;
        this.detailsOld = detailsOld;
        this.operation  = operation;
        // Stored as given, so null is accepted and later changes the caller makes to the set show
        // through getGroups.
        this.groups     = groups;
    }

    public UidUser             getUser         ()
    {
        return this.uid;
    }

    public EIMDetailsUser                  getDetailsNew   ()
    {
        return this.detailsNew;
    }

    public EIMDetailsUser                  getDetailsOld   ()
    {
        return this.detailsOld;
    }

    public int                             getOperation    ()
    {
        return this.operation;
    }

    public Set<UidGroup> getGroups       ()
    {
        return this.groups;
    }

    @Override
    public String toString ()
    {
        return "<- UserDetails uid=" + this.uid +
               ", operation=" + this.operation +
               ", New=\n" + this.detailsNew +
               "\nOld=\n" + this.detailsOld;
    }
}
