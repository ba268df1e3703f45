/*
 * Abstract Operation base that stores a required contact list type and group. It renders them as "
 * list=..., group=..." so subclass toString methods can append that text to a prefix. Its fields
 * and checks match GroupMembershipBase, but it sits under Operation rather than Command.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;

public abstract class GroupMembershipRequest
    extends Operation
{
    private final ContactListType list;
    private final UidGroup          group;

    protected GroupMembershipRequest (final ContactListType listType,
                                      final UidGroup         group)
    {
        if (null == listType)
            throw new NullPointerException ("uidList");

        if (null == group)
            throw new NullPointerException ("uidGroup");

        this.list  = listType;
        this.group = group;
    }

    public ContactListType getList       ()
    {
        return list;
    }

    public UidGroup         getGroup      ()
    {
        return group;
    }

    @Override
    public String toString ()
    {
        return " list=" + this.list +
               ", group=" + this.group;
    }
}
