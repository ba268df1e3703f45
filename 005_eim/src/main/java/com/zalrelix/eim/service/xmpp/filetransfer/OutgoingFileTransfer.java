/*
 * Adapts one XmppTransfer to the EIMClientSession interface and to the transfer listener
 * callbacks. State changes, errors and progress from the transfer are turned into events that go
 * out through the base class's fireEvent. cancel and writeTo pass straight to the wrapped
 * transfer, while invite only writes a log line when info logging is enabled.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.EIMClientSession;
import com.zalrelix.eim.model.transfer.ProgressEvent;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferListener;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferState;

import java.io.OutputStream;

public class OutgoingFileTransfer extends BaseFileTransfer implements EIMClientSession,
		TransferListener {
	private static final EIMLogger logger = EIMLogger.getInstance();
	/**
	 * Read once when the class loads, so a later change to the log level has no effect on it.
	 */
	private static final boolean debugEnabled = logger.canLogInfo(LogModule.XMPP_JINGLE);
	private XmppTransfer transfer;

	public OutgoingFileTransfer(XmppTransfer transfer) {
		this.transfer = transfer;
	}

	/**
	 * The reason string is not passed on.
	 */
	public void cancel(final String reason) {
		transfer.cancel();
	}

	public void invite() throws EIMExceptionNet {
		if (debugEnabled) {
			logDebug("EIMXmppProcessFileTransferOutgoing.doInvite"); //$NON-NLS-1$
		}
	}

	/**
	 * The starting value Accepted is kept only for a state that none of the cases lists. Both
	 * cancelled and error become Cancelled, so the status alone cannot tell them apart; exceptions
	 * reach listeners through onError.
	 */
	private TransferStatus mapState(final TransferState state) {
		TransferStatus ts = TransferStatus.Accepted;
		switch (state) {

		case initial:
			ts = TransferStatus.Create;
			break;

		case negotiating_stream:
		case negotiating_transfer:
			ts = TransferStatus.Negotiate;
			break;

		case negotiated:
			ts = TransferStatus.Started;
			break;

		case in_progress:
			ts = TransferStatus.InProgress;
			break;

		case complete:
			ts = TransferStatus.Finished;
			break;

		case cancelled:
		case error:
			ts = TransferStatus.Cancelled;
			break;
			
		case refused:
			ts = TransferStatus.Rejected;
			break;
		}
		return ts;

	}

	/**
	 * The old state is ignored, so both callbacks fire the same event for the same new state.
	 */
	public void onStateChangedFrom(final TransferState oldState, final TransferState newState) {
		TransferStatus ts = mapState(newState);
		fireEvent(new TransferStatusEvent(ts));

	}

	public void onStateChanged(final TransferState newState) {
		TransferStatus ts = mapState(newState);
		fireEvent(new TransferStatusEvent(ts));
	}

	@Override
	public void writeTo(final OutputStream output) {
		transfer.writeTo(output);
	}

	public void onError(final Exception e) {
		fireEvent(new TransferStatusEvent(e.getMessage(), e));
	}

	public void onProgress(final long progress) {
		// A new SharedFile is built on each call from the transfer's current file name and size.
		SharedFile file = new SharedFile(transfer.getFileName(), transfer.getFileSize());
		fireEvent(new ProgressEvent(file, progress));
	}

	private void logDebug(final String msg) {
		// Each message is prefixed with DbgEx's string form of this object.
		logger.traceInfo(LogModule.XMPP_JINGLE, DbgEx.toString(this) + msg);
	}

}
