package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.UidGroup;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group of the contact list with its members in the order they were listed. Entries are equal
 * when their groups are equal, whatever their members.
 */
public final class GroupEntry {
    private final UidGroup group;
    private final Set<UserUid> users = new LinkedHashSet<UserUid>();

    public GroupEntry(UidGroup group) {
        if (null == group) {
            throw new NullPointerException("group");
        }
        this.group = group;
    }

    public UidGroup getGroup() {
        return group;
    }

    public void addMember(UserUid user) {
        users.add(user);
    }

    public Set<UserUid> getUsers() {
        return Collections.unmodifiableSet(users);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof GroupEntry) && group.equals(((GroupEntry) o).group);
    }

    @Override
    public int hashCode() {
        return group.hashCode();
    }

    @Override
    public String toString() {
        return group + ": " + users;
    }
}
