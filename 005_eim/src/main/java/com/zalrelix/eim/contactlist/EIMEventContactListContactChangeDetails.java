/*
 * Event reporting new details for a contact, with a required user uid and details object; it
 * carries no list id because it extends the single-user base rather than the update branch.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.eim.model.EIMDetailsUser;

public class EIMEventContactListContactChangeDetails
        extends EIMEventContactListContact {
    private final EIMDetailsUser details;
    public EIMEventContactListContactChangeDetails(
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
        return super.toString() + " details=" + details;
    }
}
