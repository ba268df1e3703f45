/*
 * Base for events about a single user, owner or contact, holding a required user uid; toString
 * relies on DbgEx for its prefix. Unlike the update branch, it carries no list id.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.commonutil.dev.DbgEx;

public abstract class EIMEventContactListContact
        extends EIMEventContactList {
    private final String uidUser;
    protected EIMEventContactListContact(String uidUser)
            throws NullPointerException {
        if (null == uidUser) {
            throw new NullPointerException("uidUser");
        }
        this.uidUser = uidUser;
    }
    public String getUidUser() {
        return uidUser;
    }
    @Override
    public String toString() {
        return DbgEx.toString(this, 1) + " user='" + uidUser;
    }
}
