/*
 * Request to add one group to a contact list; it holds no state of its own, passing list type and
 * group to GroupMembershipRequest and prefixing the log text with GroupAdd.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

/**
 * Request to add a group to a contact list.
 */
public final class GroupAddCommand
    extends GroupMembershipRequest
{
    public GroupAddCommand (final ContactListType listType,
                            final UidGroup        group)
    {
        super (listType, group);
    }

    @Override
    public String toString ()
    {
        return "<- GroupAdd" + super.toString ();
    }
}
