/*
 * Abstract base for outgoing operations on one user in one group of one contact list; the
 * constructor requires all three, so every getter returns a non-null value.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;

/**
 * Outgoing operation on one user in one group of one contact list. All three are required.
 */
public abstract class UserMessage
    extends Operation
{
    private final ContactListType list;
    private final EIMUser         user;
    private final UidGroup        group;

    protected UserMessage (final ContactListType listType,
                           final EIMUser         user,
                           final UidGroup        group)
    {
        if (null == listType)
            throw new NullPointerException ("listType");
        // Checks run in argument order, so with several nulls the list type is reported first.
        if (null == user)
            throw new NullPointerException ("user");
        if (null == group)
            throw new NullPointerException ("uidGroup");
        this.list  = listType;
        this.user  = user;
        this.group = group;
    }

    public ContactListType getList ()
    {
        return this.list;
    }

    public EIMUser getUser ()
    {
        return this.user;
    }

    public UidGroup getGroup ()
    {
        return this.group;
    }

    @Override
    public String toString ()
    {
        // Only the user's uid is printed, via getUid, and subclasses prepend their own tag to this
        // text.
        return " list=" + this.list +
               ", user=" + this.user.getUid () +
               ", group=" + this.group;
    }
}
