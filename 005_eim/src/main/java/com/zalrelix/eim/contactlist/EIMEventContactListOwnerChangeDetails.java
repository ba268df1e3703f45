/*
 * Event reporting new details for the list owner; it shares the single-user base with contact
 * events and differs from the contact details event only by the Owner marker in toString.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.eim.model.EIMDetailsUser;

public class EIMEventContactListOwnerChangeDetails
        extends EIMEventContactListContact {
    private final EIMDetailsUser details;
    public EIMEventContactListOwnerChangeDetails(
            String uidUser, EIMDetailsUser details)
            throws NullPointerException
    {
        super(uidUser);
        if (null == details) {
            throw new NullPointerException("details");
        }
        this.details = details;
    }
    public EIMDetailsUser getDetails() {
        return details;
    }
    @Override
    public String toString() {
        return super.toString() + "\\[Owner] details=" + details;
    }
}
