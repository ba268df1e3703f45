/*
 * Event for a contact moved between groups of one list, holding the source and target group uids.
 */
package com.zalrelix.eim.contactlist;

public class EIMEventContactListContactMove
        extends EIMEventContactListUpdateContact {
    private final String
          uidGroupTo
        , uidGroupFrom;

    /**
     * Parameter order is target then source, matching the field order; the list id is checked
     * first, then the user, the target and the source are checked for null, in that order.
     */
    public EIMEventContactListContactMove(
                int uidList, String uidUser
              , String uidGroupTo, String uidGroupFrom)
            throws NullPointerException
    {
        super(uidList, uidUser);
        if (null == uidGroupTo) {
            throw new NullPointerException("uidGroupTo");
        }
        if (null == uidGroupFrom) {
            throw new NullPointerException("uidGroupFrom");
        }
        this.uidGroupTo = uidGroupTo;
        this.uidGroupFrom = uidGroupFrom;
    }
    public String getUidGroupTo() {
        return uidGroupTo;
    }
    public String getUidGroupFrom() {
        return uidGroupFrom;
    }
    @Override
    public String toString() {
        return super.toString() + " uidGroupTo='" + uidGroupTo
                                + "' uidGroupFrom='" + uidGroupFrom + "'";
    }
}
