/*
 * Event reporting a contact's new status; the base checks the user uid and this class checks the
 * status, so both must be non-null, and no list id is carried.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.eim.model.EIMStatus;

public class EIMEventContactListContactChangeStatus
        extends EIMEventContactListContact {
    private final EIMStatus status;
    public EIMEventContactListContactChangeStatus(
            String uidUser, EIMStatus status)
            throws NullPointerException
    {
        super(uidUser);
        if (null == status) {
            throw new NullPointerException("status");
        }
        this.status = status;
    }
    public EIMStatus getStatus() {
        return status;
    }
    @Override
    public String toString() {
        return super.toString() + " status=" + status;
    }
}
