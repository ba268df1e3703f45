package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

/**
 * Request to rename a group of a contact list: the group is replaced by the new one.
 */
public final class GroupRenameCommand
    extends GroupMembershipRequest
{
    private final UidGroup newGroup;

    public GroupRenameCommand (final ContactListType listType,
                               final UidGroup        group,
                               final UidGroup        newGroup)
    {
        super (listType, group);
        if (null == newGroup)
            throw new NullPointerException ("uidGroupNew");
        this.newGroup = newGroup;
    }

    public UidGroup getNewGroup ()
    {
        return this.newGroup;
    }

    @Override
    public String toString ()
    {
        return "<- GroupRename" + super.toString () + " groupNew=" + this.newGroup;
    }
}
