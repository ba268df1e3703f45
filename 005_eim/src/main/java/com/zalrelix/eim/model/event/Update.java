/*
 * Abstract base for incoming changes to one contact list, holding the required list type for every
 * subclass. Its toString yields only ' list=...', which subclasses append after their own tag.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;

/**
 * Incoming change of one contact list. The list type is required.
 */
public abstract class Update
    extends Command
{
    private final ContactListType groupList;

    protected Update (final ContactListType listType)
    {
        if (null == listType)
            throw new NullPointerException ("listType");
        this.groupList = listType;
    }

    public ContactListType getGroupList ()
    {
        return this.groupList;
    }

    @Override
    public String toString ()
    {
        return " list=" + this.groupList;
    }
}
