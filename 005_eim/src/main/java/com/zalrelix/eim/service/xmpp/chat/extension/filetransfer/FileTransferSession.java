/*
 * Receives one offered file. setFile checks that the session is still initial, picks the SOCKS5
 * bytestream over the in-band one from the sender's stream-method field, registers the session as
 * packet listener and filter on the connection, and answers the offer with the chosen method. With
 * SOCKS5, the first matching stream-host request goes to a daemon thread, which tries the hosts,
 * confirms the one it used and copies the socket's data to the file. With in-band, each open, data
 * and close request is handled as it is delivered, writing decoded blocks and counting bytes. Both
 * paths check the byte count against the offered size before choosing complete or error.
 */
package com.zalrelix.eim.service.xmpp.chat.extension.filetransfer;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.extension.DataForm;
import com.zalrelix.eim.service.xmpp.chat.extension.FormField;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferListener;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferState;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.BytestreamsProvider;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.InBandBytestream;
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
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Receives the file of an accepted offer: answers the stream initiation with the SOCKS5
 * bytestream, connects to a stream host the sender names and saves the data to the file set; a
 * sender that offers only the in-band bytestream sends the data in its requests.
 */
public class FileTransferSession extends XmppTransfer implements PacketListener, PacketFilter {

	/**
	 * In ms, used both for connecting and as the read timeout during the handshake; once the
	 * handshake is done, reads have no timeout.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Its packet id is reused by the accept, and its feature form decides the stream method.
	 */
	private final StreamInitiation.Offer offer;
	/**
	 * Set once by setFile; it picks the branch that accept and onPacket take. The next two fields
	 * serve only the in-band path, and an open request resets both.
	 */
	private boolean inBand = false;
	private OutputStream inBandOut = null;
	private long received = 0;

	/**
	 * Package-private: IncomingFile.createSession builds it, and the session id, name and size are
	 * copied from the offer into the base fields.
	 */
	FileTransferSession(AbstractXmppConnection connection, StreamInitiation.Offer offer) {
		super(connection, offer.getFrom());
		this.offer = offer;
		this.sessionId = offer.getSessionId();
		this.fileName = offer.getFileName();
		this.fileSize = offer.getFileSize();
	}

	/**
	 * Accepts the offer: the data will be saved to the file, over a SOCKS5 bytestream where the
	 * sender offers one, else in band.
	 *
	 * @throws AccountException if the session was already started or the sender offers neither
	 *             stream (the offer is then refused)
	 */
	public void setFile(File file) throws AccountException {
		// A second call, or one after a cancel or failure, throws before anything is sent.
		if (getState() != TransferState.initial) {
			throw new AccountException("File transfer " + sessionId + " is already " + getState());
		}
		// SOCKS5 wins when the form lists both methods.
		String chosen = offersMethod(BYTESTREAMS_NAMESPACE) ? BYTESTREAMS_NAMESPACE
			: offersMethod(InBandBytestream.NAMESPACE) ? InBandBytestream.NAMESPACE : null;
		if (chosen == null) {
			// The sender gets a 400 answer to its offer before the exception is thrown.
			connection.sendPacket(IncomingFile.errorReply(offer, new Stanza.Error(400, "cancel", "bad-request", "No valid streams")));
			setState(TransferState.error);
			throw new AccountException("The sender offers no SOCKS5 or in-band bytestream");
		}
		inBand = InBandBytestream.NAMESPACE.equals(chosen);
		filePath = file.getPath();
		// The listener is added before the accept is sent, so a stream-host request that follows
		// the answer at once is not missed.
		connection.addPacketListener(this, this);

		StreamInitiation.Offer accept = new StreamInitiation.Offer();
		accept.setType(IQ.IQType.RESULT);
		accept.setPacketId(offer.getPacketId());
		accept.setTo(offer.getFrom());
		DataForm form = new DataForm("submit");
		FormField method = new FormField(STREAM_METHOD);
		method.addValue(chosen);
		form.addField(method);
		accept.setFeatureForm(form);
		setState(TransferState.negotiating_stream);
		connection.sendPacket(accept);
	}

	/**
	 * A form without values or options (as a parser dropping them gives) counts as offering the
	 * SOCKS5 bytestream.
	 */
	private boolean offersMethod(String namespace) {
		// Example: options [SOCKS5, in-band] make both calls true; a field with neither values nor
		// options makes only the SOCKS5 call true.
		DataForm form = offer.getFeatureForm();
		FormField field = (form == null) ? null : form.getField(STREAM_METHOD);
		if (field == null) {
			return false;
		}
		Iterator<String> values = field.getValues();
		Iterator<String> options = field.getOptions();
		if (!values.hasNext() && !options.hasNext()) {
			return BYTESTREAMS_NAMESPACE.equals(namespace);
		}
		while (values.hasNext()) {
			if (namespace.equals(values.next())) {
				return true;
			}
		}
		while (options.hasNext()) {
			if (namespace.equals(options.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the stream hosts of this session's stream from the sender, or its in-band stream's
	 * open, data and close requests.
	 */
	public boolean accept(Stanza packet) {
		if (inBand) {
			// In-band requests are matched by exact IQ class, SET type, sender and the namespace
			// appearing in the child XML; the sid is checked later, in receiveInBand.
			return packet.getClass() == IQ.class && ((IQ) packet).getType() == IQ.IQType.SET
				&& getRecipient().equals(packet.getFrom()) && ((IQ) packet).getChildElementXML() != null
				&& ((IQ) packet).getChildElementXML().contains(InBandBytestream.NAMESPACE);
		}
		if (!(packet instanceof BytestreamsProvider.Bytestream)) {
			return false;
		}
		BytestreamsProvider.Bytestream stream = (BytestreamsProvider.Bytestream) packet;
		return stream.getType() == IQ.IQType.SET && sessionId != null && sessionId.equals(stream.getSessionId())
			&& getRecipient().equals(stream.getFrom());
	}

	public void onPacket(final Stanza packet) {
		if (inBand) {
			receiveInBand((IQ) packet);
			return;
		}
		// Only one stream-host request is taken, so the listener goes at once, and the blocking
		// connect and copy run off the delivering thread.
		connection.removePacketListener(this);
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
		connection.removePacketListener(this);
	}

	private void receive(BytestreamsProvider.Bytestream streamHosts) {
		// The sender is passed as the initiator and this user as the target.
		String address = streamAddress(sessionId, getRecipient(), connection.getUser());
		Socket socket = null;
		BytestreamsProvider.StreamHost used = null;
		// Hosts are tried in the order given; the first completed handshake wins, and a failing
		// host is only logged. The isDone check stops once the transfer is cancelled or has
		// failed.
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
		// The socket is handed to the base class so that closeStream can end it.
		setStream(socket);
		BytestreamsProvider.Bytestream answer = new BytestreamsProvider.Bytestream();
		answer.setType(IQ.IQType.RESULT);
		answer.setPacketId(streamHosts.getPacketId());
		answer.setTo(getRecipient());
		answer.setSessionId(sessionId);
		answer.setUsedHost(used.getJid());
		connection.sendPacket(answer);
		// setState returns false when the change is refused, as after a cancel; the file is then
		// never opened.
		if (!setState(TransferState.negotiated) || !setState(TransferState.in_progress)) {
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			// Example: fileSize 1000 and a stream that closes after 600 bytes fails with "600 of
			// 1000"; fileSize -1 completes with any count.
			long received = copy(socket.getInputStream(), out, fileSize);
			out.close();
			out = null;
			if (fileSize >= 0 && received < fileSize) {
				// Skipped when done, so a cancel that closed the socket is not reported again as a
				// failure.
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
	 * One request of the in-band bytestream (XEP-0047): open, a block of data (base64) or close.
	 * Each is confirmed; the file is complete when the stream closes with all its bytes.
	 */
	private void receiveInBand(IQ request) {
		// The child XML is parsed again into a DOM element, whose name tells open, data or close.
		Element e;
		try {
			e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(request.getChildElementXML()))).getDocumentElement();
		} catch (Exception ex) {
			fail(ex);
			return;
		}
		// A request for another session from the same sender gets no answer.
		if (!sessionId.equals(e.getAttribute("sid"))) {
			return;
		}
		IQ result = new IQ();
		result.setType(IQ.IQType.RESULT);
		result.setPacketId(request.getPacketId());
		result.setTo(request.getFrom());
		try {
			if ("open".equals(e.getNodeName())) {
				// Open creates or truncates the file and restarts the count.
				received = 0;
				inBandOut = new FileOutputStream(filePath);
				setStream(inBandOut);
				connection.sendPacket(result);
				setState(TransferState.negotiated);
				setState(TransferState.in_progress);
			} else if ("data".equals(e.getNodeName()) && inBandOut != null) {
				// The MIME decoder tolerates line breaks in the base64 text; "AAEC", for example,
				// adds 3 bytes to received.
				byte[] data = Base64.getMimeDecoder().decode(e.getTextContent());
				inBandOut.write(data);
				received += data.length;
				connection.sendPacket(result);
				TransferListener current = getListener();
				if (current != null) {
					current.onProgress(received);
				}
			} else if ("close".equals(e.getNodeName())) {
				// Close is confirmed and the listener removed before the size check, so the
				// sender's request is answered even when the transfer then fails.
				connection.sendPacket(result);
				connection.removePacketListener(this);
				closeStream();
				if (fileSize >= 0 && received < fileSize) {
					fail(new IOException("Stream closed after " + received + " of " + fileSize + " bytes"));
				} else {
					setState(TransferState.complete);
				}
			}
		} catch (IOException ex) {
			// A write failure is answered with a 500 error and fails the transfer.
			connection.sendPacket(IncomingFile.errorReply(request, new Stanza.Error(500, "cancel", "internal-server-error", ex.getMessage())));
			fail(ex);
		}
	}

	/**
	 * The client side of the SOCKS5 handshake: no authentication, CONNECT to the stream address.
	 */
	private static Socket connectSocks5(BytestreamsProvider.StreamHost host, String address) throws IOException {
		Socket socket = new Socket();
		try {
			// A missing or zero port falls back to 1080, the SOCKS default.
			socket.connect(new InetSocketAddress(host.getAddress(), host.getPort() > 0 ? host.getPort() : 1080), CONNECT_TIMEOUT);
			socket.setSoTimeout(CONNECT_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// Greeting: version 5, one method, method 0 (no authentication); the host must answer
			// 5, 0.
			out.write(new byte[] { 5, 1, 0 });
			out.flush();
			if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) {
				throw new IOException("SOCKS5 host refuses to connect without authentication");
			}
			byte[] name = address.getBytes("US-ASCII");
			// CONNECT: version, command 1, reserved 0, address type 3 (domain), length byte, name,
			// then two port bytes left zero; a 40-byte address gives 47 bytes.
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
			// The reply head holds version, status, reserved byte and address type; status 0 means
			// success.
			if (head[0] != 5 || head[1] != 0) {
				throw new IOException("SOCKS5 host refused the stream (" + head[1] + ")");
			}
			skipAddress(in, head[3]);
			socket.setSoTimeout(0);
			return socket;
		} catch (IOException e) {
			// The socket is closed on every failure before the next host is tried.
			socket.close();
			throw e;
		}
	}

	/**
	 * Type 1 is 4 bytes (IPv4), type 4 is 16 (IPv6), and any other type reads a length byte first;
	 * the two port bytes after the address are read and dropped.
	 */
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
