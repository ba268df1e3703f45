/*
 * Base for list events about one contact, adding a required user uid after the list id check; the
 * add, move and remove contact events build on it.
 */
package com.zalrelix.eim.contactlist;

public abstract class EIMEventContactListUpdateContact
        extends EIMEventContactListUpdate {
    private final String uidUser;
    protected EIMEventContactListUpdateContact(int uidList, String uidUser)
            throws NullPointerException {
        super(uidList);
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
        return super.toString() + " user='" + uidUser + "'";
    }
}
