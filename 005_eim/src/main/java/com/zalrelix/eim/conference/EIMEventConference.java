/*
 * Abstract base for conference events, holding the conference uid that every subclass must supply
 * and that toString prints.
 */
package com.zalrelix.eim.conference;

public abstract class EIMEventConference {
    private final String uidConference;
    /**
     * Package-private, so only classes in this package can subclass it; a null uid throws before
     * the field is set.
     */
    EIMEventConference(String uidConference)
            throws NullPointerException {
        if (null == uidConference) {
            throw new NullPointerException("uidConference");
        }
        this.uidConference = uidConference;
    }
    public final String getUidConference() {
        return uidConference;
    }
    @Override
    public String toString() {
        return "uidConference=" + uidConference;
    }
}
