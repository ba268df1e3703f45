/*
 * Event for a group created in a list; it adds nothing beyond the base checks.
 */
package com.zalrelix.eim.contactlist;

public class EIMEventContactListGroupAdd
        extends EIMEventContactListGroup {
    public EIMEventContactListGroupAdd(int uidList, String uidGroup)
            throws NullPointerException {
        super(uidList, uidGroup);
    }
}
