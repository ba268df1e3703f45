package com.zalrelix.eim.service.invitation;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.BaseFileTransfer;
import com.zalrelix.eim.model.transfer.TransferStatusEvent;
import com.zalrelix.eim.service.messenger.StatusMessage;
import com.zalrelix.eim.service.messenger.protocol.MsnSession;

import java.io.File;

/**
 * File transfer invitation. Each file transfer invitation exposes the name of
 * the file and its size.
 * 
 */
public class FileTransferInvitation extends Invitation {

	private static final String FILE_HEADER = "Application-File";
	private static final String FILE_SIZE_HEADER = "Application-FileSize";
	private static final String CONNECTIVITY_HEADER = "Connectivity";
	private static final String FILE_TRANSFER_TYPE = "File Transfer";

	/** The file sent, or where a received one goes */
	private File file;
	/** Told the progress of the file's transfer */
	private BaseFileTransfer.Listener events;

	public FileTransferInvitation() {
		setApplicationName(FILE_TRANSFER_TYPE);
		setApplicationGuid("{5D3E02AB-6190-11D3-BBBB-00C04F795683}");
		// Writes "0" so the size header is present before any file is attached.
		setFileSize(0);
	}

	/**
	 * Retrieves the name of the file being transmitted
	 * 
	 * @return the name of the file.
	 */
	public String getFile() {
		return this.headers.getHeader(FILE_HEADER);
	}

	/**
	 * Retrieves the size of the file
	 * 
	 * @return the size of the file in bytes
	 */
	public long getFileSize() {
		// Reads back the text written by setFileSize, e.g. "1048576" for a 1 MiB file.
		return Long.parseLong(this.headers.getHeader(FILE_SIZE_HEADER));
	}

	/**
	 * Sets the name of this file
	 * 
	 * @param value the name of this file
	 */
	public void setFileName(String value) {
		this.headers.setHeader(FILE_HEADER, value);
	}

	/**
	 * Sets the size of the file
	 * 
	 * @param value the new size of the file
	 */
	public void setFileSize(long value) {
		this.headers.setHeader(FILE_SIZE_HEADER, String.valueOf(value));
	}

	/**
	 * Changes the connectivity
	 * 
	 * @param connectivity current status connectivity
	 * @see com.zalrelix.eim.service.messenger.StatusMessage
	 */
	public void setConnectivity(StatusMessage connectivity) {
		// Only NO and UNKNOWN are written. Any other status removes the header.
		if (connectivity == StatusMessage.NO) {
			this.headers.setHeader(CONNECTIVITY_HEADER, "N");
		} else if (connectivity == StatusMessage.UNKNOWN) {
			this.headers.setHeader(CONNECTIVITY_HEADER, "U");
		} else {
			this.headers.removeHeader(CONNECTIVITY_HEADER);
		}
	}

	/**
	 * the current connectivity status
	 * 
	 * @return the current status connectivity value
	 */
	public StatusMessage getConnectivity() {
		String value = this.headers.getHeader(CONNECTIVITY_HEADER);
		if ("N".equals(value)) {
			return StatusMessage.NO;
		}
		if ("U".equals(value)) {
			return StatusMessage.UNKNOWN;
		}
		// A missing or unrecognized header reads as NONE, so setting any status other than NO or
		// UNKNOWN reads back as NONE.
		return StatusMessage.NONE;
	}

	/**
	 * Attaches a file towards the file transfer process. Attaching files
	 * populates the file name and the file size headers.
	 * 
	 * @param file the file to send
	 * @throws IllegalArgumentException if the file is <code>null</code> or
	 *            does not exist
	 */
	public void attachFile(File file) throws IllegalArgumentException {
		// Only the name, not the path, goes into the header. The size is taken once here and is
		// not refreshed if the file changes later.
		if ((file != null) && file.exists()) {
			this.file = file;
			this.setFileName(file.getName());
			this.setFileSize(file.length());
		} else {
			// The message contains "null" when no file was given.
			throw new java.lang.IllegalArgumentException("file " + file + " not found");
		}
	}

	/**
	 * Where the file of this transfer is, or goes when received, and who hears the progress.
	 */
	public void setTransfer(File file, BaseFileTransfer.Listener events) {
		this.file = file;
		this.events = events;
	}

	File getLocalFile() {
		return file;
	}

	void fireEvent(TransferStatusEvent event) {
		if (events != null) {
			events.onTransferEvent(event);
		}
	}

	/**
	 * A received file transfer invitation is registered; the user answers it (FileTransferRequest).
	 * 
	 * @param session the session asociated with this notification
	 * @param invitee the user originating this notification
	 * @see com.zalrelix.eim.service.invitation.Invitation#handleRequest(com.zalrelix.eim.service.messenger.protocol.MsnSession,
	 *      com.zalrelix.eim.model.UidUser)
	 */
	@Override
	protected void handleRequest(MsnSession session, UidUser invitee) {
		super.handleRequest(session, invitee);
	}
}
