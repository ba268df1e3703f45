/*
 * Event reporting the owner's new status; it has the same structure as the contact status event
 * and is distinguished by its type and the Owner marker in its text.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.eim.model.EIMStatus;

public class EIMEventContactListOwnerChangeStatus
        extends EIMEventContactListContact {
    private final EIMStatus status;
    public EIMEventContactListOwnerChangeStatus(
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
        return super.toString() + "\\[Owner] status=" + status;
    }
}
