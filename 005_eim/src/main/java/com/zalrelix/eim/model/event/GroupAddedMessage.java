/*
 * Update event announcing that a group was added to a contact list. The list type goes to the
 * Update parent, and the group must be non-null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

public class GroupAddedMessage
    extends Update
{
    private final UidGroup group;

    public GroupAddedMessage (final ContactListType listType,
                              final UidGroup   group)
    {
        super (listType);
        // Checked after super(listType), so any failure raised by the parent comes first.
        if (null == group)
            throw new NullPointerException ("uidGroup");

        this.group = group;
    }

    public UidGroup getGroup ()
    {
        return group;
    }

    @Override
    public String toString ()
    {
        return "-> GroupAdded" + super.toString () +
               ", group=" + this.group;
    }
}
