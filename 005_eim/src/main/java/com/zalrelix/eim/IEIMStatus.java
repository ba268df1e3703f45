package com.zalrelix.eim;

import java.util.Date;

/**
 * Presence of the owner or of a contact.
 */
public interface IEIMStatus {

    /**
     * @return the main status code.
     */
    int getStatus();

    /**
     * @return the custom away text, or null.
     */
    String getCustomAwayMessage();

    /**
     * @return when the status was set, or null.
     */
    Date getStatusTimeStamp();

    /**
     * @return when the user signed on, or null.
     */
    Date getSignOnTimeStamp();
}
