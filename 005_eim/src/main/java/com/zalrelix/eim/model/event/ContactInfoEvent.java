/*
 * Incoming command reporting that a user left one group of one contact list; list type, user and
 * group are all required and are read back through the getters.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;

/**
 * Notice that a user was removed from a group of a contact list.
 */
public final class ContactInfoEvent
    extends Command
{
    private final ContactListType list;
    private final UidUser         user;
    private final UidGroup        group;

    public ContactInfoEvent (final ContactListType listType,
                             final UidUser         user,
                             final UidGroup        group)
    {
        // Each check names the argument that was null, so a failing construction can be traced to
        // the missing value.
        if (null == listType) throw new NullPointerException ("listType");
        if (null == user)     throw new NullPointerException ("uidUser");
        if (null == group)    throw new NullPointerException ("uidGroup");
        this.list  = listType;
        this.user  = user;
        this.group = group;
    }

    public ContactListType getUserList ()
    {
        return this.list;
    }

    public UidUser getRemovedUid ()
    {
        return this.user;
    }

    public UidGroup getUserGroup ()
    {
        return this.group;
    }

    @Override
    public String toString ()
    {
        // The -> prefix marks incoming events in logs, as opposed to <- for outgoing actions.
        return "-> UserRemoved list=" + this.list +
               ", user=" + this.user +
               ", group=" + this.group;
    }
}
