/*
 * Incoming event reporting that a user was added to a group of a contact list. The parent stores
 * and checks the list type and group, and this class adds a required user. toString prints only
 * the user's uid.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;

public final class UserAddedMessage
    extends GroupMembershipBase
{
    private final EIMUser user;

    public UserAddedMessage (final ContactListType listType,
                             final EIMUser user,
                             final UidGroup   group)
    {
        super (listType, group);
        if (null == user)   throw new NullPointerException ("user");

        this.user  = user;
    }

    public EIMUser getUser ()
    {
        return user;
    }

    @Override
    public String toString ()
    {
        return "-> UserAdded" + super.toString () +
               ", user=" + this.user.getUid ();
    }
}
