/*
 * Event for a contact removed from one group of a list; the list id, the user uid and the source
 * group are validated in that order, and each failure throws before the next check.
 */
package com.zalrelix.eim.contactlist;

public class EIMEventContactListContactRemove
        extends EIMEventContactListUpdateContact {
    private final String
            uidGroupFrom;

    public EIMEventContactListContactRemove(
                    int uidList, String uidUser,
                    String uidGroupFrom
            )
            throws NullPointerException
    {
        super(uidList, uidUser);
        if (null == uidGroupFrom) {
            throw new NullPointerException("uidGroupFrom");
        }
        this.uidGroupFrom = uidGroupFrom;
    }
    public String getUidGroupFrom() {
        return uidGroupFrom;
    }

    @Override
    public String toString() {
            return super.toString() + " uidGroupFrom='" + uidGroupFrom + "'";
    }
}
