/*
 * Event for a group renamed within a list; the new uid is stored separately while the base keeps
 * the old one as uidGroup, and both must be non-null.
 */
package com.zalrelix.eim.contactlist;

public class EIMEventContactListGroupRename
        extends EIMEventContactListGroup {
    private final String uidGroupNew;
    public EIMEventContactListGroupRename(int uidList, String uidGroup, String uidGroupNew)
            throws NullPointerException {
        super(uidList, uidGroup);
        if (null == uidGroupNew) {
            throw new NullPointerException("uidGroupNew");
        }
        this.uidGroupNew = uidGroupNew;
    }
    public String getUidGroupNew() {
        return uidGroupNew;
    }

    @Override
    public String toString() {
        return super.toString() + " uidGroupNew='" + uidGroupNew;
    }
}
