package com.zalrelix.eim.model.transfer;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;

/**
 * Base listener of the bytes moved by a file transfer. It never asks to cancel; subclasses add
 * their own reasons to cancel.
 */
public abstract class TransferProgressListener implements IListenerTransfer {
    private final boolean debug;

    protected TransferProgressListener(boolean debug) {
        this.debug = debug;
    }

    /**
     * @return true to cancel the transfer
     */
    public boolean transferProgress(EventTransferProgress progress) {
        if (debug) {
            EIMLogger.getInstance().traceInfo(LogModule.FT, "Transfer progress: " + progress);
        }
        return false;
    }
}
