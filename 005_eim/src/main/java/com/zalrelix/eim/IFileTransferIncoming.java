package com.zalrelix.eim;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.io.File;

/**
 * Files offered by a user.
 */
public interface IFileTransferIncoming extends IFileTransfer {

    /**
     * Sets the directory the files are saved to; it must be set before accept.
     */
    void setSaveToDirectory(final File directory);

    /**
     * @throws EIMExceptionNet if a net error happened.
     */
    void accept() throws EIMExceptionNet;

    /**
     * @param reason the text sent to the sender.
     * @throws EIMExceptionNet if a net error happened.
     */
    void reject(final String reason) throws EIMExceptionNet;
}
