package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

/**
 * Notice that a group was created in a contact list, as some services build it.
 */
public final class GroupCreatedEvent
    extends GroupAddedMessage
{
    public GroupCreatedEvent (final ContactListType listType,
                              final UidGroup        group)
    {
        super (listType, group);
    }
}
