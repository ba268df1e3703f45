/*
 * Operation that wraps another UserMessage together with a set of groups, storing both as given
 * without checks. toString prints the wrapped message and then the groups through DbgEx.toString
 * under a "Groups:" header.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.model.UidGroup;

import java.util.Set;

public final class UserUpdateComplex
    extends Operation
{
    private final UserMessage internal;
    private final Set<UidGroup>        groups;

    public UserUpdateComplex (final UserMessage           internal,
                              final Set<UidGroup> groups)
    {
        this.internal = internal;
        this.groups   = groups;
    }

    public UserMessage           getInternal ()
    {
        return this.internal;
    }

    public Set<UidGroup> getGroups   ()
    {
        return this.groups;
    }

    @Override
    public String toString ()
    {
        return "<- UserUpdateComplex: Internal:\n" +
               this.internal +
               DbgEx.toString ("\nGroups:", this.groups, 0);
    }
}
