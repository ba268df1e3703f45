/*
 * Interface for checking whether a user's picture is available and refreshing it.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

public interface PictureSource
{
    boolean isAvailable( UidUser uidUser);
    
    void refresh( UidUser uidUser) throws EIMExceptionNet;
}
