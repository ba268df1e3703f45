/*
 * Immutable conference event that adds a conference type and a set of member users to the uid and
 * attributes held by the Conference parent. The type must be non-null, while the user set is
 * stored as given and handed out by reference.
 */
package com.zalrelix.eim.model.conference;

import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.model.UidUser;

import java.util.Set;

public final class ConferenceConnect
    extends Conference
{
    private final EIMTypeConference type;
    private final Set<UidUser> users;

    public ConferenceConnect          (final ConferenceUid            uid,
                                       final ConferenceAttributes              attributes,
                                       final EIMTypeConference type,
                                             Set<UidUser>   users)
        throws NullPointerException
    {
        super (uid, attributes);
        // This check runs after super(uid, attributes), so any failure raised by the parent comes
        // first.
        if (null == type) throw new NullPointerException ("type");
        this.type  = type;
        this.users = users;
    }

    public EIMTypeConference type ()
    {
        return type;
    }

    public Set<UidUser> getUsers()
    {
        return users;
    }

    @Override
    public String toString ()
    {
        return "-> Conference Connect: " + super.toString () +
               ", type="  + this.type;
    }
}
