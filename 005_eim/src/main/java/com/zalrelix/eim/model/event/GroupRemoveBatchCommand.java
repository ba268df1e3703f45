package com.zalrelix.eim.model.event;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;

import java.util.Map;
import java.util.Set;

/**
 * A group request (remove or rename) sent together with the users of the group and the groups
 * each of them is in, for services that manipulate whole user entries.
 */
public final class GroupRemoveBatchCommand
    extends Operation
{
    private final GroupMembershipRequest      membership;
    private final Map<UidUser, Set<UidGroup>> members;

    public GroupRemoveBatchCommand (final GroupMembershipRequest      membership,
                                    final Map<UidUser, Set<UidGroup>> members)
    {
        if (null == membership)
            throw new NullPointerException ("membership");
        this.membership = membership;
        this.members    = members;
    }

    public GroupMembershipRequest getMembership ()
    {
        return this.membership;
    }

    public Map<UidUser, Set<UidGroup>> getMembers ()
    {
        return this.members;
    }

    @Override
    public String toString ()
    {
        return "<- GroupBatch: " + this.membership +
               DbgEx.toString ("\nMembers:", this.members, 0);
    }
}
