/*
 * Drives a connection through whole jobs by feeding it the server's XML and reading back what it
 * writes. ServerConnection parses strings through its PacketHandler, and its PacketSender writes
 * into a CapturingSession. Each test alternates between two steps: receive a server reply, then
 * take the written text and match it. Ids that the client generates are read out of that text, so
 * that each result iq can name the request it answers. The steps must follow the protocol order:
 * stream, auth, restarted stream, bind, then session.
 */
package com.zalrelix.eim.service.xmpp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.TrafficMask;
import com.zalrelix.eim.AbstractConnectionFactory;
import com.zalrelix.eim.service.xmpp.error.Message;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The jobs of a connection, driven by the server's XML: a SASL login with resource binding and
 * session, and a chat.
 */
public class XmppSessionJobTest {
	/**
	 * Opening stream tag left unclosed on purpose: each use appends its own id attribute and the
	 * closing '>' of the tag.
	 */
	private static final String STREAM = "<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='example.com' version='1.0' ";

	/** Keeps what is written to it. */
	private static class CapturingSession implements ISessionSimple {
		/**
		 * Bytes from every write since the last takeWritten; they are UTF-8 because write copies
		 * the raw packet data unchanged.
		 */
		private final ByteArrayOutputStream written = new ByteArrayOutputStream();

		/**
		 * Shares the monitor with write, so reading and resetting cannot interleave with a write.
		 * Each call therefore returns only what was sent since the previous call, which lets an
		 * assertion look at one step of the exchange alone.
		 */
		synchronized String takeWritten() {
			String text = new String(written.toByteArray(), StandardCharsets.UTF_8);
			written.reset();
			return text;
		}

		public void connect() {
		}

		public void connectNonBlock() {
		}

		public boolean isConnected() {
			return true;
		}

		public synchronized void write(IPacketOut message) {
			// Every packet written here must be an IPacketOutRaw; any other kind fails the cast
			// with a ClassCastException.
			byte[] data = ((IPacketOutRaw) message).getData();
			written.write(data, 0, data.length);
		}

		public void writeBlock(IPacketOut message) {
			write(message);
		}

		/**
		 * The timed variant ignores the timeout and always reports that the write succeeded.
		 */
		public boolean writeBlock(IPacketOut message, long timeout) {
			write(message);
			return true;
		}

		public void close() {
		}

		public void closeBlock() {
		}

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

	/**
	 * Connection under test: outgoing bytes land in session, and the flags record which lifecycle
	 * callbacks ran.
	 */
	private static class ServerConnection extends AbstractXmppConnection {
		final CapturingSession session = new CapturingSession();
		boolean opened = false;
		boolean loggedInCalled = false;

		ServerConnection() throws Exception {
			super(new OutgoingPacket(new AbstractConnectionFactory() {
				public IPropertiesConnection createConnection(String hostName, int port, String protocol) {
					return new PropertiesConnection(hostName, port, 1000);
				}

				public IPropertiesConnection createConnection(String id) {
					return new PropertiesConnection("example.com", 5222, 1000);
				}
			}, "example.com", 1000));
			// Set after super returns, so from here on everything sent goes into the capturing
			// session, with a timeout of 1000.
			packetSender = new PacketSender(session, 1000);
			// The handler is bound to this connection, so parsed stanzas and stream events feed
			// straight back into it.
			packetHandler = new PacketHandler(this);
		}

		/**
		 * Copies the UTF-8 bytes into a buffer of exactly their size and parses it. Every call
		 * must hold whole stanzas, because the final assertion fails if parse leaves any byte
		 * unread.
		 */
		void receive(String xml) throws Exception {
			byte[] data = xml.getBytes(StandardCharsets.UTF_8);
			ByteBuffer buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			// Switches the buffer from filling to reading; without it, parse would start at the
			// end and see no input.
			buffer.flip();
			packetHandler.parse(buffer);
			assertEquals("all of the input is read", 0, buffer.remaining());
		}

		protected void onConnectionOpened() {
			opened = true;
		}

		public void onConnected() {
			loggedInCalled = true;
		}

		public void onClosed() {
		}

		public boolean isAuthenticationEnabled() {
			return true;
		}
	}

	/**
	 * Returns the id of the first iq whose opening tag, written with double quotes and id first,
	 * is followed directly by child. For example, the text <iq id="ab1" type="set"><bind ... with
	 * child "<bind" gives "ab1". When nothing matches, the assertion fails and shows the sent
	 * text.
	 */
	private static String idOf(String sent, String child) {
		Matcher m = Pattern.compile("<iq id=\"([^\"]+)\"[^>]*>" + child).matcher(sent);
		assertTrue(sent, m.find());
		return m.group(1);
	}

	@Test
	public void saslLoginBindsTheResourceAndStartsTheSession() throws Exception {
		ServerConnection connection = new ServerConnection();
		// The first stream offers PLAIN; the test expects it to open the connection and to record
		// s1 as the stream id.
		connection.receive(STREAM + "id='s1'><stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
			+ "<mechanism>PLAIN</mechanism></mechanisms></stream:features>");
		assertTrue(connection.opened);
		assertTrue(connection.isConnected());
		assertEquals("s1", connection.getStreamId());

		// The user name is given as "Joe", yet the decoded PLAIN payload below expects "joe". The
		// payload is an empty authorization id, a NUL, the user, a NUL, then the password.
		connection.login("Joe", "s3cret", "home", 0);
		Matcher auth = Pattern.compile("<auth mechanism=\"PLAIN\"[^>]*>([^<]+)</auth>").matcher(connection.session.takeWritten());
		assertTrue(auth.find());
		assertEquals("\0joe\0s3cret", new String(Base64.getDecoder().decode(auth.group(1)), StandardCharsets.UTF_8));

		// After success, the client must send a new stream header to example.com before the server
		// offers bind.
		connection.receive("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
		assertTrue("the stream starts again", connection.session.takeWritten().startsWith("<stream:stream to=\"example.com\""));

		// Bind and session come only in the restarted stream, so the bind request is looked for in
		// the writes that follow it.
		connection.receive(STREAM + "id='s2'><stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
			+ "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
		String sent = connection.session.takeWritten();
		assertTrue(sent, sent.contains("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><resource>home</resource></bind>"));
		// Answering the bind alone must not finish the login; the client still has to start the
		// session.
		connection.receive("<iq type='result' id='" + idOf(sent, "<bind") + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
			+ "<jid>joe@example.com/home</jid></bind></iq>");
		assertFalse(connection.isLoggedIn());

		sent = connection.session.takeWritten();
		// The session result carries the id of the session request, and only then does the test
		// expect a login, the onConnected callback and the full JID as the user.
		connection.receive("<iq type='result' id='" + idOf(sent, "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>") + "'/>");
		assertTrue(connection.isLoggedIn());
		assertTrue(connection.loggedInCalled);
		assertEquals("joe@example.com/home", connection.getUser());
	}

	@Test
	public void refusedSaslLoginIsRecorded() throws Exception {
		ServerConnection connection = new ServerConnection();
		connection.receive(STREAM + "id='s1'><stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
			+ "<mechanism>PLAIN</mechanism></mechanisms></stream:features>");
		connection.login("joe", "wrong", "home", 0);
		connection.receive("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");

		assertFalse(connection.isLoggedIn());
		assertTrue(connection.getPacketCollector().isFailed());
		assertEquals("SASL authentication failed: not-authorized", connection.getException().getMessage());
		assertTrue(connection.session.takeWritten().contains("<presence id=\""));
	}

	@Test
	public void incomingMessageOpensAChatAndRepliesCarryItsThread() throws Exception {
		ServerConnection connection = new ServerConnection();
		// An empty features element is enough here; the chat test never logs in.
		connection.receive(STREAM + "id='s1'><stream:features/>");
		ChatManager chats = connection.getBindManager();
		// The listeners fill these queues and the test polls them with a timeout, so delivery need
		// not happen on the test's own thread.
		final BlockingQueue<Message> received = new ArrayBlockingQueue<Message>(4);
		final BlockingQueue<ChatThread> opened = new ArrayBlockingQueue<ChatThread>(4);
		// The message listener is added before the chat is offered to the test, so the first
		// message of the chat is already caught.
		chats.addChatManagerListener(new ConnectionStateListener() {
			public void onStateChanged(ChatThread chat, boolean createdLocally) {
				chat.addListener(new ConnectionEventListener() {
					public void onEvent(ChatThread c, Message message) {
						received.add(message);
					}
				});
				opened.add(chat);
			}
		});

		// Both stanzas come in one read: a chat message with thread th-1, and a groupchat message
		// that must open no chat.
		connection.receive("<message from='ann@example.com/pc' to='joe@example.com' type='chat'>"
			+ "<body>hello</body><thread>th-1</thread></message>"
			+ "<message from='room@muc.example.com' type='groupchat'><body>not a chat</body></message>");
		ChatThread chat = opened.poll(5, TimeUnit.SECONDS);
		assertEquals("th-1", chat.getThreadId());
		assertEquals("hello", received.poll(5, TimeUnit.SECONDS).getBody());
		assertEquals(chat, chats.getChatByThread("th-1"));

		// The reply must go to the sender's full JID, with type chat, and carry the thread of the
		// chat that received it.
		chat.sendText("hi back");
		String sent = connection.session.takeWritten();
		assertTrue(sent, sent.contains("to=\"ann@example.com/pc\"") && sent.contains("type=\"chat\""));
		assertTrue(sent, sent.contains("<body>hi back</body><thread>th-1</thread>"));
		// the group chat message opened no chat
		assertEquals(null, opened.poll(200, TimeUnit.MILLISECONDS));
	}
}
