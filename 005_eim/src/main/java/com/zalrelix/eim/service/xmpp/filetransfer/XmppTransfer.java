package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferListener;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferState;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.file.IEIMXmppFileTransfer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A file transfer with one contact over a SOCKS5 bytestream (XEP-0065), negotiated by a stream
 * initiation (XEP-0096). Keeps the state, the listener and the open stream, and copies the data.
 */
public abstract class XmppTransfer implements IEIMXmppFileTransfer {

	protected static final EIMLogger LOG = EIMLogger.getInstance();

	public static final String BYTESTREAMS_NAMESPACE = "http://jabber.org/protocol/bytestreams";
	public static final String FILE_TRANSFER_PROFILE = "http://jabber.org/protocol/si/profile/file-transfer";
	public static final String STREAM_METHOD = "stream-method";

	private static final int BUFFER_SIZE = 8192;

	protected final AbstractXmppConnection connection;
	private final String recipient;
	private TransferState state = TransferState.initial;
	private TransferListener listener;
	private Closeable stream;

	protected String sessionId;
	protected String filePath;
	protected String fileName;
	protected long fileSize = -1;

	protected XmppTransfer(AbstractXmppConnection connection, String recipient) {
		this.connection = connection;
		this.recipient = recipient;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * @return the size in bytes of the current file, or -1 if the offer gave none
	 */
	public long getFileSize() {
		return fileSize;
	}

	public synchronized TransferState getState() {
		return state;
	}

	/**
	 * The listener is told at once of the state the transfer is in.
	 */
	public void setListener(TransferListener listener) {
		TransferState current;
		synchronized (this) {
			this.listener = listener;
			current = state;
		}
		if (listener != null) {
			listener.onStateChanged(current);
		}
	}

	protected synchronized TransferListener getListener() {
		return listener;
	}

	/**
	 * Moves to a new state; a transfer that is done (refused, complete, error, cancelled) keeps
	 * its state.
	 *
	 * @return false if the transfer was already done
	 */
	protected boolean setState(TransferState newState) {
		TransferState oldState;
		TransferListener current;
		synchronized (this) {
			if (state.isDone()) {
				return false;
			}
			oldState = state;
			state = newState;
			current = listener;
		}
		if (current != null && oldState != newState) {
			current.onStateChangedFrom(oldState, newState);
		}
		return true;
	}

	/**
	 * Sets the state back to initial for the next file of a transfer.
	 */
	protected void resetState() {
		TransferState oldState;
		TransferListener current;
		synchronized (this) {
			oldState = state;
			state = TransferState.initial;
			current = listener;
		}
		if (current != null && oldState != TransferState.initial) {
			current.onStateChangedFrom(oldState, TransferState.initial);
		}
	}

	protected synchronized boolean isDone() {
		return state.isDone();
	}

	public void cancel() {
		if (setState(TransferState.cancelled)) {
			onCancelled();
			closeStream();
		}
	}

	/**
	 * Lets a subclass drop what waits for the other side when the transfer is cancelled.
	 */
	protected void onCancelled() {
	}

	/**
	 * Ends the transfer with an error, told to the listener.
	 */
	protected void fail(Exception e) {
		if (setState(TransferState.error)) {
			LOG.traceWarn(LogModule.XMPP_JINGLE, "File transfer " + sessionId + " with " + recipient + " failed: " + e);
			TransferListener current = getListener();
			if (current != null) {
				current.onError(e);
			}
			onCancelled();
			closeStream();
		}
	}

	/**
	 * Keeps the stream (socket, server socket or file) so that a cancel closes it.
	 */
	protected void setStream(Closeable stream) {
		boolean done;
		synchronized (this) {
			this.stream = stream;
			done = state.isDone();
		}
		if (done) {
			closeStream();
		}
	}

	protected void closeStream() {
		Closeable current;
		synchronized (this) {
			current = stream;
			stream = null;
		}
		if (current != null) {
			try {
				current.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/**
	 * Writes the data of the current file to the bytestream. A failure ends the transfer with an
	 * error instead of being thrown.
	 */
	public void writeTo(OutputStream output) {
		InputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
			copy(in, output, fileSize);
			output.flush();
		} catch (IOException e) {
			if (!isDone()) {
				fail(e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// read done
				}
			}
		}
	}

	/**
	 * Copies up to limit bytes (all of them for a negative limit), telling the listener of the
	 * progress, until the transfer is done.
	 *
	 * @return the bytes copied
	 */
	protected long copy(InputStream in, OutputStream out, long limit) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long done = 0;
		while (!isDone() && (limit < 0 || done < limit)) {
			int max = limit < 0 ? buffer.length : (int) Math.min(buffer.length, limit - done);
			int read = in.read(buffer, 0, max);
			if (read < 0) {
				break;
			}
			out.write(buffer, 0, read);
			done += read;
			TransferListener current = getListener();
			if (current != null) {
				current.onProgress(done);
			}
		}
		return done;
	}

	/**
	 * The address of a SOCKS5 bytestream: SHA-1 of the stream id, the initiator's JID and the
	 * target's JID, in lower-case hex.
	 */
	public static String streamAddress(String sessionId, String initiator, String target) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] digest = sha1.digest((sessionId + initiator + target).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends an iq and collects the answer (result or error) of the other side.
	 */
	protected Reply sendRequest(IQ request) {
		Reply reply = new Reply(request.getPacketId());
		connection.addPacketListener(reply, reply);
		try {
			connection.sendPacket(request);
		} catch (RuntimeException e) {
			connection.removePacketListener(reply);
			throw e;
		}
		return reply;
	}

	/**
	 * The answer to one iq sent.
	 */
	protected class Reply implements PacketListener, PacketFilter {
		private final String packetId;
		private final LinkedBlockingQueue<Stanza> answers = new LinkedBlockingQueue<Stanza>();

		Reply(String packetId) {
			this.packetId = packetId;
		}

		public boolean accept(Stanza packet) {
			if (!(packet instanceof IQ) || !packetId.equals(packet.getPacketId())) {
				return false;
			}
			IQ.IQType type = ((IQ) packet).getType();
			return type == IQ.IQType.RESULT || type == IQ.IQType.ERROR;
		}

		public void onPacket(Stanza packet) {
			answers.add(packet);
		}

		/**
		 * Waits for the answer until the timeout (ms; 0 for none) or until the transfer is done.
		 *
		 * @return the answer, or null if none came
		 */
		public IQ await(long timeout) {
			long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
			try {
				while (!isDone()) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						return null;
					}
					Stanza answer = answers.poll(Math.min(left, 250), TimeUnit.MILLISECONDS);
					if (answer != null) {
						return (IQ) answer;
					}
				}
				return null;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			} finally {
				connection.removePacketListener(this);
			}
		}
	}
}
