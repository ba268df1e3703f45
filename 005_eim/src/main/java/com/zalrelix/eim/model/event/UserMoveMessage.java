/*
 * Outgoing request to move a user from one group to another within a contact list. The source
 * group goes to the UserMessage parent as its group, and the destination must be non-null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;

public final class UserMoveMessage
    extends UserMessage
{
    /**
     * Not final, but assigned only in the constructor.
     */
    private UidGroup groupTo;

    public UserMoveMessage (final ContactListType listType,
                            final EIMUser user,
                            final UidGroup   groupFrom,
                            final UidGroup   groupTo)
    {
        super (listType, user, groupFrom);
        if (null == groupTo) throw new NullPointerException ("uidGroupTo");

        this.groupTo  = groupTo;
    }

    public UidGroup getGroupTo ()
    {
        return groupTo;
    }

    @Override
    public String toString ()
    {
        return "<- UserMove" + super.toString () +
               " groupTo=" + this.groupTo;
    }
}
