package com.zalrelix.eim.service.xmpp.chat.extension.filetransfer;

import java.io.OutputStream;

/**
 * States of a file transfer (stream initiation, then a SOCKS5 bytestream) and the listener told of
 * them.
 */
public final class FileTransferEvents {

	private FileTransferEvents() {
	}

	public enum TransferState {
		/** Created, nothing sent or accepted yet. */
		initial,
		/** The file offer (stream initiation) is waiting for the answer of the other side. */
		negotiating_transfer,
		/** The other side declined the offer. */
		refused,
		/** The offer was accepted, the bytestream is being opened. */
		negotiating_stream,
		/** The bytestream is open. */
		negotiated,
		/** Data is flowing. */
		in_progress,
		/** All bytes went through. */
		complete,
		/** The transfer failed. */
		error,
		/** A side cancelled the transfer. */
		cancelled;

		/**
		 * @return true for the states a transfer does not leave
		 */
		public boolean isDone() {
			return this == refused || this == complete || this == error || this == cancelled;
		}
	}

	public interface TransferListener {

		/**
		 * A transfer went from one state to another.
		 */
		void onStateChangedFrom(TransferState oldState, TransferState newState);

		/**
		 * Tells the state the transfer is in when the listener is set.
		 */
		void onStateChanged(TransferState newState);

		/**
		 * The outgoing bytestream is open: write the data of the file to it.
		 */
		void writeTo(OutputStream output);

		void onError(Exception e);

		/**
		 * @param progress the bytes of the current file sent or received so far
		 */
		void onProgress(long progress);
	}
}
