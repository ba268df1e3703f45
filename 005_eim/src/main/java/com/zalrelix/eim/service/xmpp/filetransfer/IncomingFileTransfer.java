package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.FileTransferCallback;
import com.zalrelix.eim.model.transfer.ProgressEvent;
import com.zalrelix.eim.model.transfer.TransferStatus;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferListener;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferState;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferSession;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.IncomingFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class IncomingFileTransfer extends BaseFileTransfer implements FileTransferCallback, TransferListener
{

	private static final EIMLogger LOG = EIMLogger.getInstance();
	private IncomingFile request;
	private FileTransferSession transfer;
	private String savePath;
	XmppClient connection;

	public IncomingFileTransfer(XmppClient connection, IncomingFile request)
	{
		this.connection = connection;
		this.request = request;
	}

	/**
	 * Before accept no session exists, so the offer itself is declined; afterwards the running
	 * session is cancelled.
	 */
	public void cancel(String reason)
	{
		if (transfer != null)
		{
			transfer.cancel();
		}
		else
		{
			request.decline();
		}

	}

	/**
	 * Must be called before accept, which builds the target path from it.
	 */
	public void setDestination(File path)
	{
		savePath = path.getPath();
	}

	public void accept() throws EIMExceptionNet
	{
		// The listener is attached before setFile, so state changes from then on reach this
		// object.
		transfer = request.createSession();
		connection.getFileTransferManager().addTransfer(transfer);
		transfer.setListener(this);
		// Directory parts in the sender's name are stripped, and "", "." and ".." are refused, so
		// the file lands directly in savePath.
		String fileName = baseName(transfer.getFileName());
		if (fileName != null && (fileName.length() == 0 || fileName.equals(".") || fileName.equals("..")))
		{
			logError(new IOException("Invalid file name: " + transfer.getFileName()));
			transfer.cancel();
			return;
		}
		try
		{
			transfer.setFile(new File(savePath, fileName));
		}
		catch (AccountException e)
		{
			logError(e);
		}
	}

	public void reject(String reason) throws EIMExceptionNet
	{
		request.decline();
	}

	public void onStateChangedFrom(TransferState oldState, TransferState newState)
	{
		fireEvent(new TransferStatusEvent(mapState(newState)));
	}

	public void onStateChanged(TransferState newState)
	{
		fireEvent(new TransferStatusEvent(mapState(newState)));
	}

	/**
	 * Incoming transfers receive data only, so there is nothing to write.
	 */
	public void writeTo(OutputStream output)
	{
		// just receiving and saving a file.
	}

	/**
	 * Errors are only logged here; unlike the outgoing side, no status event is fired.
	 */
	public void onError(Exception e)
	{
		logError(e);
	}

	public void onProgress(long progress)
	{
		// Progress is reported against the first shared file together with the offer's total size.
		fireEvent(new ProgressEvent(request.getSharedFile(0), progress));
	}

	private TransferStatus mapState(TransferState state)
	{
		TransferStatus ts = TransferStatus.Accepted;
		switch (state)
		{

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

	private void logError(Throwable error)
	{
		LOG.traceErrError(LogModule.XMPP_JINGLE, error);
	}

	private static String baseName(String name)
	{
		if (name == null)
		{
			return null;
		}
		// Either separator counts. For example, "a/b\\c.txt" gives "c.txt", and "dir/" gives "",
		// which accept refuses. With no separator cut is -1 and the whole name is kept.
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}

}
