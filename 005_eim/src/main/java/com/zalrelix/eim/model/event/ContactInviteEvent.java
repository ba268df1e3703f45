package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;

/**
 * Request to remove a user from one group. The count tells in how many groups the user was
 * before the removal, so a service can tell the last group apart.
 */
public final class ContactInviteEvent
    extends UserRemoveMessage
{
    private final int countGroups;

    public ContactInviteEvent (final ContactListType listType,
                               final EIMUser         user,
                               final UidGroup        group,
                               final int             countGroups)
    {
        super (listType, user, group);
        this.countGroups = countGroups;
    }

    public int getInviteCount ()
    {
        return this.countGroups;
    }

    @Override
    public String toString ()
    {
        return "<- UserRemove" + super.toString () + ", countGroups=" + this.countGroups;
    }
}
