package com.zalrelix.eim.service.xmpp.chat.extension.filetransfer;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.PacketTimeout;
import com.zalrelix.eim.service.xmpp.chat.extension.DataForm;
import com.zalrelix.eim.service.xmpp.chat.extension.FormField;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferListener;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferState;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.BytestreamsProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.StreamInitiation;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.filetransfer.XmppTransfer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Sends files to one contact, one after another: each is offered by a stream initiation and, once
 * accepted, sent over a direct SOCKS5 bytestream for which this side is the stream host.
 */
public class OutgoingTransfer extends XmppTransfer {

	/**
	 * How long the stream host waits for the target to connect, in ms.
	 */
	private static final int CONNECT_TIMEOUT = 30000;

	private final LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private Thread worker = null;

	OutgoingTransfer(AbstractXmppConnection connection, String recipient) {
		super(connection, recipient);
	}

	/**
	 * Queues a file; the files are offered in the order they are added.
	 *
	 * @param path the path of the file to send
	 * @param name the name offered to the contact
	 * @param size its size in bytes
	 * @param description a description shown with the offer, or null
	 * @param listener told of the state and progress of this file
	 */
	public void addFile(String path, String name, long size, String description, TransferListener listener) {
		synchronized (queue) {
			queue.add(new Object[] { path, name, Long.valueOf(size), description, listener });
			if (worker == null) {
				worker = new Thread(new Runnable() {
					public void run() {
						sendQueued();
					}
				}, "XMPP file transfer to " + getRecipient());
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	private void sendQueued() {
		boolean first = true;
		while (true) {
			Object[] next;
			synchronized (queue) {
				if (queue.isEmpty() || (getState() == TransferState.cancelled)) {
					queue.clear();
					worker = null;
					return;
				}
				next = queue.removeFirst();
			}
			if (!first) {
				resetState();
			}
			first = false;
			filePath = (String) next[0];
			fileName = (String) next[1];
			fileSize = ((Long) next[2]).longValue();
			setListener((TransferListener) next[4]);
			try {
				sendFile((String) next[3]);
			} catch (IOException e) {
				fail(e);
			} finally {
				closeStream();
			}
		}
	}

	private void sendFile(String description) throws IOException {
		sessionId = "s5b_" + Long.toHexString(Double.doubleToLongBits(Math.random())) + IQ.nextId();
		if (!setState(TransferState.negotiating_transfer)) {
			return;
		}
		StreamInitiation.Offer offer = new StreamInitiation.Offer();
		offer.setType(IQ.IQType.SET);
		offer.setTo(getRecipient());
		offer.setSessionId(sessionId);
		offer.setProfile(FILE_TRANSFER_PROFILE);
		offer.setFile(fileName, fileSize);
		offer.setFileDescription(description);
		DataForm form = new DataForm("form");
		FormField method = new FormField(STREAM_METHOD);
		method.setType("list-single");
		method.addOption(BYTESTREAMS_NAMESPACE);
		form.addField(method);
		offer.setFeatureForm(form);

		// The contact's user decides, so the answer is awaited without timeout.
		IQ answer = sendRequest(offer).await(0);
		if (answer == null) {
			return;
		}
		if (answer.getType() == IQ.IQType.ERROR) {
			setState(TransferState.refused);
			return;
		}
		if (!acceptsBytestreams(answer)) {
			fail(new IOException("The contact chose no stream method offered"));
			return;
		}
		if (!setState(TransferState.negotiating_stream)) {
			return;
		}

		ServerSocket server = new ServerSocket(0);
		setStream(server);
		server.setSoTimeout(CONNECT_TIMEOUT);
		BytestreamsProvider.Bytestream streamHosts = new BytestreamsProvider.Bytestream();
		streamHosts.setType(IQ.IQType.SET);
		streamHosts.setTo(getRecipient());
		streamHosts.setSessionId(sessionId);
		streamHosts.addStreamHost(new BytestreamsProvider.StreamHost(connection.getUser(), localAddress(), server.getLocalPort()));
		Reply used = sendRequest(streamHosts);

		Socket socket;
		try {
			socket = server.accept();
			server.close();
			setStream(socket);
			acceptSocks5(socket, streamAddress(sessionId, connection.getUser(), getRecipient()));
		} catch (IOException e) {
			connection.removePacketListener(used);
			if (e instanceof SocketTimeoutException) {
				fail(new IOException("The contact did not connect to the stream host"));
				return;
			}
			throw e;
		}

		IQ usedAnswer = used.await(PacketTimeout.getTimeout());
		if (usedAnswer == null || usedAnswer.getType() != IQ.IQType.RESULT) {
			if (!isDone()) {
				fail(new IOException("The contact did not confirm the stream host"));
			}
			return;
		}
		if (!setState(TransferState.negotiated) || !setState(TransferState.in_progress)) {
			return;
		}
		OutputStream out = socket.getOutputStream();
		TransferListener listener = getListener();
		if (listener != null) {
			listener.writeTo(out);
		} else {
			writeTo(out);
		}
		out.flush();
		socket.shutdownOutput();
		setState(TransferState.complete);
	}

	/**
	 * @return true if the answer to the offer chose the SOCKS5 bytestream
	 */
	private static boolean acceptsBytestreams(IQ answer) {
		if (!(answer instanceof StreamInitiation.Offer)) {
			return false;
		}
		DataForm form = ((StreamInitiation.Offer) answer).getFeatureForm();
		FormField field = (form == null) ? null : form.getField(STREAM_METHOD);
		if (field == null) {
			return false;
		}
		for (Iterator<String> it = field.getValues(); it.hasNext();) {
			if (BYTESTREAMS_NAMESPACE.equals(it.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The server side of the SOCKS5 handshake: no authentication, then a CONNECT to the domain
	 * name that must be the address of this stream.
	 */
	private static void acceptSocks5(Socket socket, String address) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		if (in.readUnsignedByte() != 5) {
			throw new IOException("Not a SOCKS5 client");
		}
		byte[] methods = new byte[in.readUnsignedByte()];
		in.readFully(methods);
		boolean noAuth = false;
		for (byte m : methods) {
			noAuth |= (m == 0);
		}
		if (!noAuth) {
			out.write(new byte[] { 5, (byte) 0xFF });
			throw new IOException("SOCKS5 client wants authentication");
		}
		out.write(new byte[] { 5, 0 });
		out.flush();
		byte[] head = new byte[4];
		in.readFully(head);
		if (head[0] != 5 || head[1] != 1 || head[3] != 3) {
			throw new IOException("Unexpected SOCKS5 request");
		}
		byte[] name = new byte[in.readUnsignedByte()];
		in.readFully(name);
		in.readUnsignedShort();
		boolean match = address.equals(new String(name, "US-ASCII"));
		byte[] reply = new byte[7 + name.length];
		reply[0] = 5;
		reply[1] = (byte) (match ? 0 : 2);
		reply[3] = 3;
		reply[4] = (byte) name.length;
		System.arraycopy(name, 0, reply, 5, name.length);
		out.write(reply);
		out.flush();
		if (!match) {
			throw new IOException("SOCKS5 request for another stream");
		}
	}

	private static String localAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
