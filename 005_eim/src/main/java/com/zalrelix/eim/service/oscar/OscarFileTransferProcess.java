/*
 * Base class for one OSCAR file transfer. At construction it registers a private observer on the
 * wrapped FileTransfer, and that observer forwards state changes and events to the subclass hooks.
 * State changes are always forwarded, while other events reach onFileTransferEvent only while
 * their session is active. notifyCallback passes this process to the optional callback's
 * onFinished, and cancel acts only on the underlying transfer.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.FileTransfer;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.FileTransferObserver;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.FileTransferSession;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.FileTransferState;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events.FileTransferEvent;
import com.zalrelix.eim.service.oscarimpl.protocol.client.core.service.messaging.transfer.events.FileTransferProgressEvent;

/**
 * Handles the generics of an ongoing file-transfer
 */
abstract class OscarFileTransferProcess extends BaseFileTransfer {

    /**
     * Both flags are read once, when the class loads, from logger tags that default to off.
     */
    private static final boolean logFileTransfer = EIMLogger.getInstance().getTagFlag("OscarLogEventFT", false);
    private static final boolean logFileTransferring = EIMLogger.getInstance().getTagFlag("OscarLogEventFTTransferring", false);

    private final FileTransferCallback callback;

    protected final FileTransfer fileTransfer;

    protected OscarFileTransferProcess(final FileTransfer fileTransfer, final FileTransferCallback callback) {
        this.fileTransfer = fileTransfer;
        this.fileTransfer.addListener(new FileTransferListener());
        this.callback = callback;
    }

    public interface FileTransferCallback {

        void onFinished(OscarFileTransferProcess process);
    }

    @Override
    public final void cancel(final String error) {
        // The error text is not used; only the underlying transfer is cancelled.
        fileTransfer.cancel();
    }

    protected abstract void onStateChanged(final FileTransferState state, final FileTransferEvent reason);

    protected abstract void onFileTransferEvent(final FileTransferEvent event);

    protected final void notifyCallback() {
        // The callback may be null, and in that case finishing reports to no one.
        if (null != callback) {
            callback.onFinished(this);
        }
    }

    private class FileTransferListener implements FileTransferObserver {

        @Override
        public void onStateChange(final FileTransferSession fileTransferSession, final FileTransferState state, final FileTransferEvent reason) {

            if (logFileTransfer) {
                OscarHelper.debug("received FT event with state change (" + state + ") - " + reason);
            }

            onStateChanged(state, reason);
        }

        @Override
        public void onEvent(final FileTransferSession session, final FileTransferEvent event) {

            if (logFileTransfer) {
                // Progress events are logged only when the transferring flag is also set; all
                // other events are logged under the main flag alone.
                if ((!(event instanceof FileTransferProgressEvent)) || logFileTransferring) {
                    OscarHelper.debug("received FT event - " + event);
                }
            }

            // Events from an inactive session are dropped, but state changes above are not.
            if (session.isActive()) {
                onFileTransferEvent(event);
            }
        }
    }

    @Override
    public String toString() {
        return "EIMOscarProcessFileTransfer{"
                + "fileTransfer=" + fileTransfer
                + '}';
    }
}
