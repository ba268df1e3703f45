/*
 * Bundles an owner, a user and a set of groups with an integer flag value as one auth stage;
 * getType returns that value as given, and a note can be attached afterwards.
 */
package com.zalrelix.eim.service.xmpp.request;

import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.EIMUser;

import java.util.Set;

public class GroupedUserRequest implements AuthStage {
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    private ContactListType owner;
    private EIMUser user;
    private Set<UidGroup> groups;
    private int flags;
    /**
     * Null until setNote is called, since the constructor does not set it.
     */
    private String note;

    public GroupedUserRequest(ContactListType owner, EIMUser user, Set groups, int flags) {
        this.owner = owner;
        this.user = user;
        this.groups = groups;
        this.flags = flags;
    }

    public ContactListType getOwner() {
        return owner;
    }

    public EIMUser getUser() {
        return user;
    }

    public Set<UidGroup> getGroups() {
        return groups;
    }

    public int getType() {
        return flags;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
