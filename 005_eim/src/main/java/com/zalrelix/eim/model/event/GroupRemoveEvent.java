package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

/**
 * Notice that a group was removed from a contact list, as some services build it.
 */
public final class GroupRemoveEvent
    extends GroupRemovedEvent
{
    public GroupRemoveEvent (final ContactListType listType,
                       final UidGroup        group)
    {
        super (listType, group);
    }
}
