package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;

/**
 * Request to remove a user from one group of a contact list.
 */
public abstract class UserRemoveMessage
    extends UserMessage
{
    protected UserRemoveMessage (final ContactListType listType,
                                 final EIMUser         user,
                                 final UidGroup        group)
    {
        super (listType, user, group);
    }
}
