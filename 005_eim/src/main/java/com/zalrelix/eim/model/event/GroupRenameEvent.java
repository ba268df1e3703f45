/*
 * Incoming notice that a group of a contact list was renamed, carrying the old and the new group;
 * Update checks the list type, then both groups are required.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

/**
 * Notice that a group of a contact list was renamed: the old group is replaced by the new one.
 */
public final class GroupRenameEvent
    extends Update
{
    private final UidGroup oldGroup;
    private final UidGroup newGroup;

    public GroupRenameEvent (final ContactListType listType,
                             final UidGroup        oldGroup,
                             final UidGroup        newGroup)
    {
        // The superclass constructor runs first, so a null list type is reported before a null
        // group.
        super (listType);
        if (null == oldGroup) throw new NullPointerException ("uidGroupOld");
        if (null == newGroup) throw new NullPointerException ("uidGroupNew");
        this.oldGroup = oldGroup;
        this.newGroup = newGroup;
    }

    public UidGroup getOldGroup ()
    {
        return this.oldGroup;
    }

    public UidGroup getNewGroup ()
    {
        return this.newGroup;
    }

    @Override
    public String toString ()
    {
        // super.toString supplies the ' list=' part between the tag and the groups.
        return "-> GroupRenamed" + super.toString () +
               ", group=" + this.oldGroup +
               " groupNew=" + this.newGroup;
    }
}
