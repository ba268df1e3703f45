/*
 * Reasons attached to conference connect failures and disconnections, each with a fixed uid string
 * and a human-readable description.
 */
package com.zalrelix.eim.conference;

public enum EIMReasonConference {
    CONNECT_ERR_ALREADY("EIM_CONF_REASON_ALREADY",
            "User is already participant of the conference"),
    CONNECT_ERR_CONNECTING_TOO_MUCH("EIM_CONF_REASON_CONNECTING_TOO_MUCH",
            "Too many times trying to connect"),
    CONNECT_ERR_TOO_MANY_USERS("EIM_CONF_REASON_TOO_MANY",
            "Too many participants"),
    CONNECT_ERR_FAILED("EIM_CONF_REASON_FAILED",
            "Conference failed to connect (unknown reason)"),

    DISCONNECT_UNKNOWN("EIM_CONF_REASON_UNKNOWN",
            "Conference closed (unknown reason)"),
    DISCONNECT_ON_PURPOSE("EIM_CONF_REASON_ON_PURPOSE",
            "Conference closed on purpose"),
    DISCONNECT_IO_EXCEPTION("EIM_CONF_REASON_IO",
            "I/O error"),
    DISCONNECT_ON_HOST_CLOSED("EIM_CONF_REASON_ON_HOST_CLOSED",
            "Conference closed from owner");

    private final String uid;
    private final String description;

    EIMReasonConference(String uid, String description) {
        this.uid = uid;
        this.description = description;
    }

    /**
     * Returns the description, not the constant name, so string concatenation such as in the event
     * toString methods shows the sentence; use name() or getUid() when a stable key is needed.
     */
    @Override
    public String toString() {
        return this.description;
    }

    public String getUid() {
        return uid;
    }
}
