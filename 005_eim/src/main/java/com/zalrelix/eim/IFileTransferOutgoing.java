package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Files sent to a user.
 */
public interface IFileTransferOutgoing extends IFileTransfer {

    /**
     * @return the name of the user the files are sent to.
     */
    String getRecipient();

    /**
     * Offers the files to the recipient.
     * @throws EIMExceptionNet if a net error happened.
     */
    void invite() throws EIMExceptionNet;
}
