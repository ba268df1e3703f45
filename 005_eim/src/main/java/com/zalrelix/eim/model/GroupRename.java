/*
 * Adapts a group uid, plus an optional renamed uid, to IGroup so callers can read both the old and
 * the new group name.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IGroup;

/**
 * Used when group is renamed
 */
final class GroupRename implements IGroup
{
    /** The original group. */
    private final UidGroup group;

    /** The new group. */
    private final UidGroup newGroup;

    GroupRename(UidGroup group)
    {
        this.group = group;
        // A null new group makes getNewName fall back to the original name.
        this.newGroup = null;
    }

    GroupRename(UidGroup group, UidGroup newGroup)
    {
        this.group = group;
        this.newGroup = newGroup;
    }

    public String getName()
    {
        return group.getName();
    }

    public String getNewName()
    {
        // For example, GroupRename(g) returns g's name from both getName and getNewName.
        if (newGroup == null)
            return group.getName();
        else
            return newGroup.getName();
    }

    @Override
    public String toString()
    {
        return "uid=" + group + ", uidNew=" + newGroup;
    }
}
