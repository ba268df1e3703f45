/*
 * Checks how PacketHandler cuts stanzas from raw bytes and parses them. Each test hands it a
 * ByteBuffer and reads the packets back through a PendingReply from collectReply, which are polled
 * in arrival order and filtered by packet type. Along the way it checks partial input that must
 * wait for more bytes, several extension readers, and a mid-buffer switch to an inflated stream
 * that also compresses what is sent afterwards. The handler writes stream state, such as the
 * stream id, into the connection it wraps. Sending is possible only when a test puts a
 * PacketSender on that connection.
 */
package com.zalrelix.eim.service.xmpp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.TrafficMask;
import com.zalrelix.eim.service.xmpp.chat.error.PrivacyIQ;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucUserExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.vcard.VCardPacket;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.MailNotifyResult;
import com.zalrelix.eim.service.xmpp.error.MailNotifyResult.MailThread;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;

/**
 * Reading the XML stream: stanzas cut from received bytes, parsed into packets and written back.
 */
public class XmppStreamParseTest {

	/**
	 * A connection built on null, with no sender; it exists only for the handler to report into.
	 */
	private static class TestConnection extends AbstractXmppConnection {
		TestConnection() {
			super(null);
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

	/** Keeps what is written to it. */
	private static class CapturingSession implements ISessionSimple {
		/**
		 * Left visible so the compression test can inflate the raw bytes directly. Unlike the
		 * other test's session, it is never drained.
		 */
		final ByteArrayOutputStream written = new ByteArrayOutputStream();

		public void connect() {
		}

		public void connectNonBlock() {
		}

		public boolean isConnected() {
			return true;
		}

		public void write(IPacketOut message) {
			byte[] data = ((IPacketOutRaw) message).getData();
			written.write(data, 0, data.length);
		}

		public void writeBlock(IPacketOut message) {
			write(message);
		}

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
	 * Fixed capacity of 4096 bytes, so every test input must fit. The flip leaves the buffer ready
	 * to read exactly the text's bytes.
	 */
	private static ByteBuffer bytes(String text) {
		ByteBuffer buffer = ByteBuffer.allocate(4096);
		buffer.put(text.getBytes(StandardCharsets.UTF_8));
		buffer.flip();
		return buffer;
	}

	@Test
	public void messageIsParsedFromStreamAndWrittenBack() throws Exception {
		TestConnection connection = new TestConnection();
		PacketHandler handler = new PacketHandler(connection);
		// Registered before parsing, so the message is caught as it is parsed; pollResult later
		// returns matching packets in order, or null when none is left.
		PendingReply reply = handler.collectReply(new PacketTypeFilter(Message.class));

		String stanza = "<message from='joe@example.com/home' to='ann@example.com' id='m1' type='chat'>"
			+ "<body>Hi &amp; bye</body><thread>t7</thread>"
			+ "<html xmlns='http://jabber.org/protocol/xhtml-im'><body xmlns='http://www.w3.org/1999/xhtml'><b>Hi</b></body></html>"
			+ "<x xmlns='jabber:x:delay' stamp='20020910T23:08:25'/></message>";
		ByteBuffer buffer = bytes("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
			+ "xmlns:stream='http://etherx.jabber.org/streams' id='c2s_123' from='example.com' version='1.0'>" + stanza);
		// The expected count of three matches the top-level pieces here: the XML declaration, the
		// stream opening and the message.
		assertEquals(3, handler.parse(buffer));
		assertEquals(0, buffer.remaining());
		assertEquals("c2s_123", connection.streamId);

		Message message = (Message) reply.pollResult();
		assertEquals("joe@example.com/home", message.getFrom());
		assertEquals(Message.MessageType.chat, message.getType());
		// The &amp; entity is decoded, so the body holds a plain ampersand.
		assertEquals("Hi & bye", message.getBody());
		assertEquals("t7", message.getThread());
		assertEquals("m1", message.getPacketId());
		// Extensions are looked up by namespace. The XHTML body keeps its inner markup as text, so
		// <b>Hi</b> survives.
		assertEquals("20020910T23:08:25", ((DelayExtension) message.getExtension("jabber:x:delay")).getAttribute("stamp"));
		assertTrue(((XhtmlExtension) message.getExtension(XhtmlExtension.NAMESPACE)).getBodies().next().contains("<b>Hi</b>"));

		// written back, the message reads the same
		handler.parse(bytes(message.toXml()));
		// Parsing the serialized message gives identical XML again, so writing re-escapes the body
		// and keeps every extension.
		Message again = (Message) reply.pollResult();
		assertEquals(message.toXml(), again.toXml());
		assertEquals("Hi & bye", again.getBody());
	}

	@Test
	public void incompleteStanzaWaitsForTheRestOfItsBytes() throws Exception {
		PacketHandler handler = new PacketHandler(new TestConnection());
		PendingReply reply = handler.collectReply(new PacketTypeFilter(IQ.class));
		String iq = "<iq type='result' id='r1'><query xmlns='jabber:iq:roster'>"
			+ "<item jid='Bob@Example.com' name='Bob' subscription='none' ask='subscribe'><group>Friends</group></item>"
			+ "<item jid='eve@example.com' subscription='both'/></query></iq>";
		// Leading whitespace, a whole roster iq, then a presence; the whitespace must be skipped
		// and not counted.
		String text = "  " + iq + "<presence from='x@y'/>";
		// The cut falls inside the first item, so the iq is not complete in the first buffer.
		int cut = text.indexOf("<group>");

		ByteBuffer first = bytes(text.substring(0, cut));
		// An incomplete stanza yields no packet and consumes nothing; position stays 0, so the
		// caller must keep these bytes and resend them with the rest.
		assertEquals(0, handler.parse(first));
		assertEquals(0, first.position());
		assertNull(reply.pollResult());

		// the caller hands in the whole input again with the rest appended
		ByteBuffer whole = bytes(text);
		// Two, the iq and the presence; the presence is then dropped by the IQ filter, which is
		// why nothing is left after the roster.
		assertEquals(2, handler.parse(whole));
		RosterPacket roster = (RosterPacket) reply.pollResult();
		assertEquals(IQ.IQType.RESULT, roster.getType());
		assertEquals(2, roster.getItemCount());
		RosterPacket.MucItem bob = roster.getItems().iterator().next();
		assertEquals("bob@example.com", bob.getUser());
		// The subscription type reported is subscribe, taken from ask='subscribe', even though the
		// subscription attribute says none.
		assertEquals(RosterPacket.SubscriptionType.subscribe, bob.getSubscriptionType());
		assertTrue(bob.getGroupNames().contains("Friends"));
		assertNull(reply.pollResult());
	}

	@Test
	public void registeredProvidersReadTheirElements() throws Exception {
		PacketHandler handler = new PacketHandler(new TestConnection());
		// The Stanza filter accepts all four replies, which come back in document order: vCard,
		// presence, privacy, mail.
		PendingReply reply = handler.collectReply(new PacketTypeFilter(Stanza.class));
		handler.parse(bytes("<iq type='result' id='v1' from='joe@example.com'><vCard xmlns='vcard-temp'>"
			+ "<NICKNAME>Joe</NICKNAME><N><FAMILY>Doe</FAMILY><GIVEN>Joe</GIVEN></N>"
			+ "<ADR><WORK/><LOCALITY>Paris</LOCALITY></ADR><PHOTO><TYPE>image/png</TYPE><BINVAL>AQID</BINVAL></PHOTO></vCard></iq>"
			+ "<presence from='room@muc.example.com/ann'><x xmlns='http://jabber.org/protocol/muc#user'>"
			+ "<item affiliation='owner' role='moderator'/><status code='201'/></x></presence>"
			+ "<iq type='result' id='p1'><query xmlns='jabber:iq:privacy'><active name='a'/>"
			+ "<list name='a'><item type='jid' value='eve@example.com' action='deny' order='1'/><item action='allow' order='2'/></list></query></iq>"
			+ "<iq type='result' id='m1'><mailbox xmlns='google:mail:notify' result-time='5'>"
			+ "<mail-thread-info tid='1' date='1000'><senders><sender address='ann@example.com' name='Ann'/>"
			+ "<sender address='bob@example.com' name='Bob'/></senders><subject>Lunch</subject></mail-thread-info>"
			+ "<mail-thread-info tid='2' date='2000'/></mailbox></iq>"));

		VCardPacket vCard = (VCardPacket) reply.pollResult();
		assertEquals("Joe", vCard.getNickName());
		assertEquals("Doe", vCard.getLastName());
		assertEquals("Paris", vCard.getAddressFieldWork("LOCALITY"));
		// BINVAL is base64, and four characters without padding give three bytes.
		assertEquals(3, vCard.getAvatar().length);
		assertEquals("image/png", vCard.getAvatarMimeType());

		PresencePacket presence = (PresencePacket) reply.pollResult();
		// The MUC extension is found by element name and namespace together.
		MucUserExtension mucUser = (MucUserExtension) presence.getExtension("x", MucUserExtension.NAMESPACE);
		assertEquals("moderator", mucUser.getItem().getRole());
		assertEquals("201", mucUser.getStatus().getCode());

		PrivacyIQ privacy = (PrivacyIQ) reply.pollResult();
		assertEquals("a", privacy.getActiveName());
		// Items of list a keep their document order, so index 0 is the deny item with order 1.
		PrivacyItem deny = privacy.getItemsFor("a").get(0);
		assertEquals("eve@example.com", deny.getJid());
		assertEquals(false, deny.isAllow());
		// The second item has no type attribute, so its type stays null.
		assertNull(privacy.getItemsFor("a").get(1).getType());

		// each mail thread keeps its own senders and subject
		Iterator<MailThread> threads = ((MailNotifyResult) reply.pollResult()).iterateThreads();
		// The first thread has two senders; the hasNext check turns a missing second sender into a
		// failed assertion instead of a NoSuchElementException.
		Iterator<MailThread.MailSender> senders = threads.next().iterateSenders();
		assertEquals("ann@example.com", senders.next().getAddress());
		assertEquals("bob@example.com", senders.hasNext() ? senders.next().getAddress() : null);
		// An empty mail-thread-info gets no subject and no senders, so these are not carried over
		// from the previous thread.
		MailThread second = threads.next();
		assertNull(second.getSubject());
		assertFalse(second.iterateSenders().hasNext());
	}

	@Test
	public void compressedStreamIsInflatedAfterCompressionStarts() throws Exception {
		// startCompressed is overridden with an empty body, so the switch to compression is driven
		// only through the handler and the sender.
		TestConnection connection = new TestConnection() {
			@Override
			void startCompressed() {
			}
		};
		CapturingSession session = new CapturingSession();
		connection.packetSender = new PacketSender(session, 1000);
		PacketHandler handler = new PacketHandler(connection);
		// The stream header comes first, as in a real exchange, before the collector is
		// registered.
		handler.parse(bytes("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' id='s'>"));
		PendingReply reply = handler.collectReply(new PacketTypeFilter(Stanza.class));

		// SYNC_FLUSH emits every input byte without ending the deflate stream, so the message can
		// be inflated on its own; 512 bytes is ample for this short stanza.
		Deflater deflater = new Deflater();
		byte[] plain = "<message id='z1'><body>packed</body></message>".getBytes(StandardCharsets.UTF_8);
		deflater.setInput(plain);
		byte[] chunk = new byte[512];
		int n = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// The compressed acknowledgement is plain text and the deflated bytes follow it in the
		// same buffer, so the handler must start inflating partway through one parse.
		all.write("<compressed xmlns='http://jabber.org/protocol/compress'/>".getBytes(StandardCharsets.UTF_8));
		all.write(chunk, 0, n);
		ByteBuffer buffer = ByteBuffer.allocate(all.size());
		buffer.put(all.toByteArray());
		buffer.flip();

		handler.parse(buffer);
		assertEquals(0, buffer.remaining());
		assertEquals("packed", ((Message) reply.pollResult()).getBody());

		// what is sent from now on is compressed too
		connection.packetSender.sendRaw("<presence/>", true);
		// Inflating from the very first written byte works only if everything the session received
		// was compressed. The test expects exactly the presence to come out.
		Inflater inflater = new Inflater();
		inflater.setInput(session.written.toByteArray());
		byte[] out = new byte[256];
		int length = inflater.inflate(out);
		assertEquals("<presence/>", new String(out, 0, length, StandardCharsets.UTF_8));
	}
}
