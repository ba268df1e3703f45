/*
 * Incoming command reporting that a user moved between two groups of one contact list; list type,
 * user and both groups are required. The source group is returned by getUserGroup and the
 * destination by getTargetGroup.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;

/**
 * Notice that a user was moved from one group of a contact list to another.
 */
public final class GroupContactEvent
    extends Command
{
    private final ContactListType list;
    private final UidUser         user;
    private final UidGroup        groupFrom;
    private final UidGroup        groupTo;

    public GroupContactEvent (final ContactListType listType,
                              final UidUser         user,
                              final UidGroup        groupFrom,
                              final UidGroup        groupTo)
    {
        // Nothing checks that the two groups differ, so a move into the same group is accepted.
        if (null == listType)  throw new NullPointerException ("listType");
        if (null == user)      throw new NullPointerException ("uidUser");
        if (null == groupFrom) throw new NullPointerException ("uidGroupFrom");
        if (null == groupTo)   throw new NullPointerException ("uidGroupTo");
        this.list      = listType;
        this.user      = user;
        this.groupFrom = groupFrom;
        this.groupTo   = groupTo;
    }

    public ContactListType getUserList ()
    {
        return this.list;
    }

    public UidUser getMovedUid ()
    {
        return this.user;
    }

    /**
     * Returns the group the user left, not the one it joined.
     */
    public UidGroup getUserGroup ()
    {
        return this.groupFrom;
    }

    public UidGroup getTargetGroup ()
    {
        return this.groupTo;
    }

    @Override
    public String toString ()
    {
        // The source group prints as group and the destination as groupTo.
        return "-> UserMoved list=" + this.list +
               ", user=" + this.user +
               ", group=" + this.groupFrom +
               " groupTo=" + this.groupTo;
    }
}
