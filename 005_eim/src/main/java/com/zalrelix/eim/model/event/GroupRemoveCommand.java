/*
 * Request to remove one group from a contact list; it holds no state of its own, passing list type
 * and group to GroupMembershipRequest and prefixing the log text with GroupRemove.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

/**
 * Request to remove a group from a contact list.
 */
public final class GroupRemoveCommand
    extends GroupMembershipRequest
{
    public GroupRemoveCommand (final ContactListType listType,
                               final UidGroup        group)
    {
        super (listType, group);
    }

    @Override
    public String toString ()
    {
        return "<- GroupRemove" + super.toString ();
    }
}
