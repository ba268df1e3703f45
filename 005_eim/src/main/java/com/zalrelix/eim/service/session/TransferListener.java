package com.zalrelix.eim.service.session;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferTask;
import com.zalrelix.eim.service.session.transfer.TransferEvent;

/**
 * Callbacks for a transfer's status changes, progress updates and failure.
 */
public interface TransferListener {

    void onStatus(TransferTask task, TransferEvent.Kind status);

    void onProgress(TransferStatus transfer, SharedFile id, EventTransferProgress progress);

    void onFailure(TransferTask transfer, Throwable inception);

}
