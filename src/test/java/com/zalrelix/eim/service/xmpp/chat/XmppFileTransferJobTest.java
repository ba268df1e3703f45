/*
 * Runs a real XMPP file transfer between two in-process sessions without a server. Each Peer is an
 * AbstractXmppConnection whose PacketSender writes into a Wire queue. A relay thread per peer
 * takes each written string and feeds it to the other peer's parser, adding a from attribute to iq
 * stanzas. The stream initiation offer and its answer therefore pass through both sides' XML
 * writers and parsers, while the file data goes through a SOCKS5 bytestream on the local host.
 * Recorder listeners collect transfer states, and the tests wait on them until a done state
 * arrives.
 */
package com.zalrelix.eim.service.xmpp.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.TrafficMask;
import com.zalrelix.eim.AbstractConnectionFactory;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferListener;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferEvents.TransferState;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.FileTransferSession;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.IncomingFile;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.IncomingFileHandler;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.OutgoingTransfer;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.TransferFactory;
import com.zalrelix.eim.service.xmpp.filetransfer.XmppTransfer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A file sent from one XMPP session to another: the stream initiation goes through both sessions'
 * XML writers and parsers (the server only stamps the sender), the data through a SOCKS5
 * bytestream over the local host.
 */
public class XmppFileTransferJobTest {
	/**
	 * A stream header with empty features, fed to each peer first so its parser is inside a stream
	 * before any stanza arrives.
	 */
	private static final String STREAM = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='example.com' version='1.0' id='s1'><stream:features/>";
	private static final String ANN = "ann@example.com/pc";
	private static final String BOB = "bob@example.com/home";

	/** Hands what its session writes to the other peer, stamped with the sender's JID. */
	private static class Peer extends AbstractXmppConnection {
		/**
		 * The full JID this peer reports as its user and stamps on the iq stanzas it relays.
		 */
		final String jid;
		final Wire wire = new Wire();
		final Thread relay;
		/**
		 * Set only after both peers exist, and volatile so the relay thread sees it. The relay
		 * stays blocked on the empty wire until this peer's session writes something.
		 */
		volatile Peer other;

		Peer(String jid) throws Exception {
			super(new OutgoingPacket(new AbstractConnectionFactory() {
				public IPropertiesConnection createConnection(String hostName, int port, String protocol) {
					return new PropertiesConnection(hostName, port, 1000);
				}

				public IPropertiesConnection createConnection(String id) {
					return new PropertiesConnection("example.com", 5222, 1000);
				}
			}, "example.com", 1000));
			this.jid = jid;
			// Replaces the sender, so every stanza this session writes lands in the wire queue.
			packetSender = new PacketSender(wire, 1000);
			packetHandler = new PacketHandler(this);
			// The stream can only be opened once packetHandler is set, because receive parses
			// through it.
			receive(STREAM);
			relay = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							String xml = wire.outgoing.take();
							// Only stanzas that start with "<iq " get the from attribute; message
							// and presence stanzas pass unchanged. Any exception, including the
							// interrupt sent by stop, ends the loop.
							other.receive(xml.replaceFirst("^<iq ", "<iq from=\"" + Peer.this.jid + "\" "));
						}
					} catch (Exception e) {
						// stopped
					}
				}
			});
			// Daemon, so a relay still blocked in take cannot keep the JVM from exiting.
			relay.setDaemon(true);
			relay.start();
		}

		void receive(String xml) throws Exception {
			// The bytes are UTF-8, and the buffer is filled and flipped before parse reads from
			// it.
			byte[] data = xml.getBytes(StandardCharsets.UTF_8);
			ByteBuffer buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.flip();
			packetHandler.parse(buffer);
		}

		@Override
		public String getUser() {
			return jid;
		}

		protected void onConnectionOpened() {
		}

		public void onConnected() {
		}

		public void onClosed() {
		}

		public boolean isAuthenticationEnabled() {
			return true;
		}
	}

	/** The wire of a peer: what its session writes. */
	private static class Wire implements ISessionSimple {
		final BlockingQueue<String> outgoing = new LinkedBlockingQueue<String>();

		public boolean isConnected() {
			return true;
		}

		public void write(IPacketOut message) {
			// Every packet written here is cast to IPacketOutRaw; its bytes are decoded as UTF-8
			// and queued for the relay thread.
			outgoing.add(new String(((IPacketOutRaw) message).getData(), StandardCharsets.UTF_8));
		}

		public void writeBlock(IPacketOut message) {
			write(message);
		}

		/**
		 * Reports success at once, since the wire only queues strings.
		 */
		public boolean writeBlock(IPacketOut message, long timeout) {
			write(message);
			return true;
		}

		public void connect() {
		}

		public void connectNonBlock() {
		}

		public void close() {
		}

		public void closeBlock() {
		}

		/**
		 * No attributes are kept, so every lookup gives null.
		 */
		public Object setAttribute(String key, Object value) {
			return null;
		}

		public Object removeAttribute(String key) {
			return null;
		}

		public Object getAttribute(String key) {
			return null;
		}

		public void setReadTimeOut(int timeoutMilliseconds) {
		}

		public void setWriteTimeOut(int timeoutMilliseconds) {
		}

		public void setTrafficMask(TrafficMask mask) {
		}

		public TrafficMask getTrafficMask() {
			return null;
		}
	}

	/** Keeps the states and errors of a transfer; an outgoing one writes its file. */
	private static class Recorder implements TransferListener {
		/**
		 * Only the new state of each change is queued; awaitDone consumes them.
		 */
		final BlockingQueue<TransferState> states = new LinkedBlockingQueue<TransferState>();
		/**
		 * Set by the test to the outgoing transfer, so that writeTo can hand the output stream
		 * back to it.
		 */
		volatile XmppTransfer writer;
		volatile long progress;

		public void onStateChangedFrom(TransferState oldState, TransferState newState) {
			states.add(newState);
		}

		public void onStateChanged(TransferState newState) {
		}

		/**
		 * Called when the transfer needs the file's bytes. The call goes on to writer, which must
		 * already be set.
		 */
		public void writeTo(OutputStream output) {
			writer.writeTo(output);
		}

		public void onError(Exception e) {
			e.printStackTrace();
		}

		public void onProgress(long progress) {
			this.progress = progress;
		}

		/**
		 * Waits up to 20 seconds for each state and returns the first done state, or null if no
		 * state arrives in time. States before the done one are discarded.
		 */
		TransferState awaitDone() throws InterruptedException {
			while (true) {
				TransferState state = states.poll(20, TimeUnit.SECONDS);
				if (state == null || state.isDone()) {
					return state;
				}
			}
		}
	}

	private Peer ann;
	private Peer bob;
	private File folder;

	/**
	 * Both peers must exist before they are linked to each other; the temporary folder holds the
	 * source and the target files.
	 */
	private void connect() throws Exception {
		ann = new Peer(ANN);
		bob = new Peer(BOB);
		ann.other = bob;
		bob.other = ann;
		folder = Files.createTempDirectory("xmppft").toFile();
	}

	@After
	public void stop() {
		// Interrupting ends each relay loop through the exception that loop catches.
		ann.relay.interrupt();
		bob.relay.interrupt();
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
	}

	@Test
	public void acceptedFileArrivesWhole() throws Exception {
		connect();
		final byte[] data = new byte[100000];
		// A fixed seed makes the 100000 bytes the same on every run.
		new Random(7).nextBytes(data);
		File source = new File(folder, "photo.jpg");
		Files.write(source.toPath(), data);
		final File target = new File(folder, "received.jpg");

		final Recorder received = new Recorder();
		final BlockingQueue<IncomingFile> offers = new LinkedBlockingQueue<IncomingFile>();
		new TransferFactory(bob).addListener(new IncomingFileHandler() {
			public void onFileRequest(IncomingFile request) {
				offers.add(request);
				// The session, its listener and the target file are all set inside the callback
				// before it returns, so the accepted data has somewhere to go.
				FileTransferSession session = request.createSession();
				session.setListener(received);
				try {
					session.setFile(target);
				} catch (AccountException e) {
					throw new IllegalStateException(e);
				}
			}
		});

		Recorder sent = new Recorder();
		OutgoingTransfer transfer = new TransferFactory(ann).createTransfer(BOB);
		sent.writer = transfer;
		// The size passed in matches the file; the description travels with the offer and is
		// checked on Bob's side.
		transfer.addFile(source.getPath(), "photo.jpg", data.length, "holiday", sent);

		assertEquals(TransferState.complete, sent.awaitDone());
		assertEquals(TransferState.complete, received.awaitDone());
		IncomingFile offer = offers.poll();
		// Bob sees Ann's full JID as the sender, added by her relay thread.
		assertEquals(ANN, offer.getFrom());
		assertEquals(data.length, offer.getSize());
		assertEquals("photo.jpg", offer.getData()[0]);
		assertEquals("holiday", offer.getDescription());
		// The receiver's last reported progress equals the full byte count.
		assertEquals(data.length, received.progress);
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void declinedOfferIsRefusedAndSendsNothing() throws Exception {
		connect();
		File source = new File(folder, "notes.txt");
		Files.write(source.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
		new TransferFactory(bob).addListener(new IncomingFileHandler() {
			public void onFileRequest(IncomingFile request) {
				// Declining answers the offer with a refusal, which the sender's listener then
				// reports as refused.
				request.decline();
			}
		});

		Recorder sent = new Recorder();
		OutgoingTransfer transfer = new TransferFactory(ann).createTransfer(BOB);
		sent.writer = transfer;
		transfer.addFile(source.getPath(), "notes.txt", 6, null, sent);

		assertEquals(TransferState.refused, sent.awaitDone());
		assertEquals(0, sent.progress);
		// After awaitDone has taken refused, nothing may follow it in the queue.
		assertTrue(sent.states.isEmpty());
	}
}
