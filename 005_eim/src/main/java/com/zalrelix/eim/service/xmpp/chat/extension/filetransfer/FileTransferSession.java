package com.zalrelix.eim.service.xmpp.chat.extension.filetransfer;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.extension.DataForm;
import com.zalrelix.eim.service.xmpp.chat.extension.FormField;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferState;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.BytestreamsProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.StreamInitiation;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.filetransfer.XmppTransfer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

/**
 * Receives the file of an accepted offer: answers the stream initiation with the SOCKS5
 * bytestream, connects to a stream host the sender names and saves the data to the file set.
 */
public class FileTransferSession extends XmppTransfer implements PacketListener, PacketFilter {

	private static final int CONNECT_TIMEOUT = 10000;

	private final StreamInitiation.Offer offer;

	FileTransferSession(AbstractXmppConnection connection, StreamInitiation.Offer offer) {
		super(connection, offer.getFrom());
		this.offer = offer;
		this.sessionId = offer.getSessionId();
		this.fileName = offer.getFileName();
		this.fileSize = offer.getFileSize();
	}

	/**
	 * Accepts the offer: the data will be saved to the file.
	 *
	 * @throws AccountException if the session was already started or the sender offers no SOCKS5
	 *             bytestream (the offer is then refused)
	 */
	public void setFile(File file) throws AccountException {
		if (getState() != TransferState.initial) {
			throw new AccountException("File transfer " + sessionId + " is already " + getState());
		}
		if (!offersBytestreams()) {
			connection.sendPacket(IncomingFile.errorReply(offer, new Stanza.Error(400, "cancel", "bad-request", "No valid streams")));
			setState(TransferState.error);
			throw new AccountException("The sender offers no SOCKS5 bytestream");
		}
		filePath = file.getPath();
		connection.sendIqWithListener(this, this);

		StreamInitiation.Offer accept = new StreamInitiation.Offer();
		accept.setType(IQ.IQType.RESULT);
		accept.setPacketId(offer.getPacketId());
		accept.setTo(offer.getFrom());
		DataForm form = new DataForm("submit");
		FormField method = new FormField(STREAM_METHOD);
		method.addValue(BYTESTREAMS_NAMESPACE);
		form.addField(method);
		accept.setFeatureForm(form);
		setState(TransferState.negotiating_stream);
		connection.sendPacket(accept);
	}

	/**
	 * A form without values (as a parser dropping the options gives) counts as offering it.
	 */
	private boolean offersBytestreams() {
		DataForm form = offer.getFeatureForm();
		FormField field = (form == null) ? null : form.getField(STREAM_METHOD);
		if (field == null) {
			return false;
		}
		Iterator<String> values = field.getValues();
		if (!values.hasNext()) {
			return true;
		}
		while (values.hasNext()) {
			if (BYTESTREAMS_NAMESPACE.equals(values.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the stream hosts of this session's stream from the sender.
	 */
	public boolean accept(Stanza packet) {
		if (!(packet instanceof BytestreamsProvider.Bytestream)) {
			return false;
		}
		BytestreamsProvider.Bytestream stream = (BytestreamsProvider.Bytestream) packet;
		return stream.getType() == IQ.IQType.SET && sessionId != null && sessionId.equals(stream.getSessionId())
			&& getRecipient().equals(stream.getFrom());
	}

	public void onPacket(final Stanza packet) {
		connection.sendIq(this);
		Thread receiver = new Thread(new Runnable() {
			public void run() {
				receive((BytestreamsProvider.Bytestream) packet);
			}
		}, "XMPP file transfer from " + getRecipient());
		receiver.setDaemon(true);
		receiver.start();
	}

	@Override
	protected void onCancelled() {
		connection.sendIq(this);
	}

	private void receive(BytestreamsProvider.Bytestream streamHosts) {
		String address = streamAddress(sessionId, getRecipient(), connection.getUser());
		Socket socket = null;
		BytestreamsProvider.StreamHost used = null;
		for (BytestreamsProvider.StreamHost host : streamHosts.getStreamHosts()) {
			if (isDone()) {
				return;
			}
			try {
				socket = connectSocks5(host, address);
				used = host;
				break;
			} catch (IOException e) {
				LOG.traceWarn(com.zalrelix.eim.dev.EIMLogger.LogModule.XMPP_JINGLE, "Stream host " + host.getJid() + " failed: " + e);
			}
		}
		if (socket == null) {
			connection.sendPacket(IncomingFile.errorReply(streamHosts, new Stanza.Error(404, "cancel", "item-not-found", "No stream host reachable")));
			fail(new IOException("No stream host of " + getRecipient() + " could be reached"));
			return;
		}
		setStream(socket);
		BytestreamsProvider.Bytestream answer = new BytestreamsProvider.Bytestream();
		answer.setType(IQ.IQType.RESULT);
		answer.setPacketId(streamHosts.getPacketId());
		answer.setTo(getRecipient());
		answer.setSessionId(sessionId);
		answer.setUsedHost(used.getJid());
		connection.sendPacket(answer);
		if (!setState(TransferState.negotiated) || !setState(TransferState.in_progress)) {
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			long received = copy(socket.getInputStream(), out, fileSize);
			out.close();
			out = null;
			if (fileSize >= 0 && received < fileSize) {
				if (!isDone()) {
					fail(new IOException("Stream closed after " + received + " of " + fileSize + " bytes"));
				}
			} else {
				setState(TransferState.complete);
			}
		} catch (IOException e) {
			if (!isDone()) {
				fail(e);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// failed anyway
				}
			}
			closeStream();
		}
	}

	/**
	 * The client side of the SOCKS5 handshake: no authentication, CONNECT to the stream address.
	 */
	private static Socket connectSocks5(BytestreamsProvider.StreamHost host, String address) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host.getAddress(), host.getPort() > 0 ? host.getPort() : 1080), CONNECT_TIMEOUT);
			socket.setSoTimeout(CONNECT_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			out.write(new byte[] { 5, 1, 0 });
			out.flush();
			if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) {
				throw new IOException("SOCKS5 host refuses to connect without authentication");
			}
			byte[] name = address.getBytes("US-ASCII");
			byte[] request = new byte[7 + name.length];
			request[0] = 5;
			request[1] = 1;
			request[3] = 3;
			request[4] = (byte) name.length;
			System.arraycopy(name, 0, request, 5, name.length);
			out.write(request);
			out.flush();
			byte[] head = new byte[4];
			in.readFully(head);
			if (head[0] != 5 || head[1] != 0) {
				throw new IOException("SOCKS5 host refused the stream (" + head[1] + ")");
			}
			skipAddress(in, head[3]);
			socket.setSoTimeout(0);
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	private static void skipAddress(DataInputStream in, int type) throws IOException {
		int length;
		if (type == 1) {
			length = 4;
		} else if (type == 4) {
			length = 16;
		} else {
			length = in.readUnsignedByte();
		}
		in.readFully(new byte[length + 2]);
	}
}
