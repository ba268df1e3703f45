package com.zalrelix.eim.model.transfer;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

import java.io.File;

/**
 * Files offered by a user through a service, waiting for the owner's answer.
 */
public interface FileTransferCallback
{
    /**
     * Sets where the files are saved; called before accept.
     */
    void setDestination(File directory);

    void accept() throws EIMExceptionNet;

    void reject(String reason) throws EIMExceptionNet;

    void cancel(String reason) throws EIMExceptionNet;

    void addTransferListener(BaseFileTransfer.Listener listener);

    void removeTransferListener(BaseFileTransfer.Listener listener);
}
