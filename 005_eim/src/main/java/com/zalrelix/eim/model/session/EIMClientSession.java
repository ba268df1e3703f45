package com.zalrelix.eim.model.session;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;

/**
 * Files being sent to a user through a service, as the service opened them.
 */
public interface EIMClientSession
{
    /**
     * Offers the files to the recipient.
     */
    void invite() throws EIMExceptionNet;

    void cancel(String reason) throws EIMExceptionNet;

    void addTransferListener(BaseFileTransfer.Listener listener);

    void removeTransferListener(BaseFileTransfer.Listener listener);
}
