/*
 * Outgoing request to add a user to a group of a contact list, with an optional message. The list
 * type, user and group go to the UserMessage parent. The three-argument constructor passes a null
 * message, and toString appends the message in quotes after the parent's text.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;

public final class UserAddMessage
    extends UserMessage
{
    private final String message;

    public UserAddMessage (final ContactListType listType,
                           final EIMUser user,
                           final UidGroup   group)
    {
        this (listType, user, group, null);
    }

    public UserAddMessage (final ContactListType listType,
                           final EIMUser user,
                           final UidGroup   group,
                           final String 	message)
    {
        super (listType, user, group);
        this.message	= message;
    }

    public String getMessage ()
    {
        return this.message;
    }

    @Override
    public String toString ()
    {
        return "<- UserAdd" + super.toString () + ", message='" + this.message + '\'';
    }
}
