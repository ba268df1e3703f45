/*
 * Callback for file transfer events: a status change keyed by transfer, progress updates carrying
 * the shared file and a progress event, and failures carrying the throwable.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.service.session.transfer.FileTransferSession;

public interface TransferListener {

    void onStatus(TransferKey task, FileTransferSession.State status);

    void onProgress(TransferStatus transfer, SharedFile id, EventTransferProgress progress);

    void onFailure(TransferKey transfer, Throwable inception);

}
