/*
 * Incoming notice that one group was removed from a contact list; the list type is checked by
 * Update and the group here, and subclasses only add their own constructors.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

/**
 * Notice that a group was removed from a contact list.
 */
public class GroupRemovedEvent
    extends Update
{
    private final UidGroup group;

    public GroupRemovedEvent (final ContactListType listType,
                              final UidGroup        group)
    {
        super (listType);
        if (null == group)
            throw new NullPointerException ("uidGroup");
        this.group = group;
    }

    public UidGroup getRemovedGroup ()
    {
        return this.group;
    }

    @Override
    public String toString ()
    {
        return "-> GroupRemoved" + super.toString () +
               ", group=" + this.group;
    }
}
