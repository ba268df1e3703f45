/*
 * Base for group events in a list, adding a required group uid to the validated list id; the add,
 * remove and rename events extend it.
 */
package com.zalrelix.eim.contactlist;

public abstract class EIMEventContactListGroup
        extends EIMEventContactListUpdate {
    private final String uidGroup;
    protected EIMEventContactListGroup(int uidList, String uidGroup)
            throws NullPointerException {
        super(uidList);
        if (null == uidGroup) {
            throw new NullPointerException("uidGroup");
        }
        this.uidGroup = uidGroup;
    }
    public String getUidGroup() {
        return uidGroup;
    }

    @Override
    public String toString() {
        return super.toString() + " group='" + uidGroup;
    }
}
