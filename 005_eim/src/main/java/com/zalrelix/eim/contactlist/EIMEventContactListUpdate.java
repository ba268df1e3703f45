/*
 * Base for events that modify a particular list, validating the integer list id before storing it
 * so that every subclass carries a checked id.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.commonutil.dev.DbgEx;

public abstract class EIMEventContactListUpdate
        extends EIMEventContactList {
    private final int uidList;
    protected EIMEventContactListUpdate(int uidList)
            throws IllegalArgumentException {
        // Validation precedes assignment, so for instance a uidList of 0 or 4 throws
        // IllegalArgumentException and no subclass constructor continues.
        checkUidList(uidList);
        this.uidList = uidList;
    }
    public int getUidList() {
        return uidList;
    }

    @Override
    public String toString() {
        return DbgEx.toString(this, 1) + " uidList='" + uidList;
    }

    // only list ids 1, 2 and 3 are accepted
    private static void checkUidList(int uidList)
            throws IllegalArgumentException {
        switch (uidList) {
        case 1:
        case 2:
        case 3:
            break;
        default:
            throw new IllegalArgumentException("Invalid 'uidList': "+ uidList);
        }
    }
}
