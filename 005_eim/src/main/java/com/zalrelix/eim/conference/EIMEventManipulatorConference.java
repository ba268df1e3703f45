/*
 * Abstract base for events from the conference manipulator, carrying a non-null conference uid;
 * unlike the conference event base, its constructor is protected, so subclasses outside the
 * package may extend it.
 */
package com.zalrelix.eim.conference;

public abstract class EIMEventManipulatorConference {
    private final String uidConference;
    protected EIMEventManipulatorConference(String uidConference)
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
