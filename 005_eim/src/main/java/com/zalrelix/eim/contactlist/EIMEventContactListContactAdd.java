/*
 * Event for a contact added to a list group, carrying the full user object and the target group.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.eim.model.EIMUser;

public class EIMEventContactListContactAdd
        extends EIMEventContactListUpdateContact {
    private final String uidGroupTo;
    private final EIMUser user;
    public EIMEventContactListContactAdd(int uidList, EIMUser user, String uidGroupTo)
            throws NullPointerException {
        // The user uid is read from user.getUid().getName() while the super arguments are
        // evaluated, so a null user throws before the list id or the group is checked.
        super(uidList, user.getUid().getName());
        if (null == uidGroupTo) {
            throw new NullPointerException("uidGroupTo");
        }
        this.user = user;
        this.uidGroupTo = uidGroupTo;
    }
    public EIMUser getUser() {
        return user;
    }
    public String getUidGroupTo() {
        return uidGroupTo;
    }
    @Override
    public String toString() {
        return super.toString() + " user='" + user + "' uidGroupTo='" + uidGroupTo + "'";
    }
}
