/*
 * Event for a group deleted from a list; all validation lives in the group base.
 */
package com.zalrelix.eim.contactlist;

public class EIMEventContactListGroupRemove
        extends EIMEventContactListGroup {
    public EIMEventContactListGroupRemove(int uidList, String uidGroup)
            throws NullPointerException {
        super(uidList, uidGroup);
    }
}
