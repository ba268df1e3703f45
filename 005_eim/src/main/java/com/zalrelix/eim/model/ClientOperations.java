/*
 * Declares the outgoing picture operations a client must provide: sending a user's picture
 * attributes, sending picture data and asking for a picture reset, each able to fail with a
 * network exception.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.exception.EIMExceptionUnsupported;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;

public interface ClientOperations
{
    void sendPictureAttributes(UidUser uidUser, EIMPictureAttributes attr) 
        throws EIMExceptionNet, EIMExceptionContainer, EIMExceptionUnsupported;

    void sendPictureData(EIMPictureData data) throws EIMExceptionNet;

    public void requestPictureReset() throws EIMExceptionNet;
}
