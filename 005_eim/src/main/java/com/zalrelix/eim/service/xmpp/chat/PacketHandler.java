/*
 * Turns the bytes of one XMPP connection into actions: parse cuts them into top level units with
 * nextUnit, and handleElement sends stream negotiation elements to the connection and parses
 * stanzas through a DOM into packet objects. Each packet goes first to the pending replies on the
 * reading thread, then, unless stopped, to the filtered listeners on one daemon thread. Once the
 * server confirms compression, an inflater is created and every later byte, in this and the
 * following parse calls, is inflated into a buffer that keeps any incomplete tail between calls.
 * release ends the listener thread and frees the inflater.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.AuthIq;
import com.zalrelix.eim.service.xmpp.error.BindIq;
import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.RegistrationPacket;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.error.StreamError;
import com.zalrelix.eim.service.xmpp.provider.ExtensionProvider;
import com.zalrelix.eim.service.xmpp.provider.IQProvider;
import com.zalrelix.eim.service.xmpp.provider.ProviderManager;
import com.zalrelix.eim.util.position.PositionException;
import com.zalrelix.eim.util.position.XmlParser;
import com.zalrelix.eim.util.xml.impl.XmlParserImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the XML stream of a connection: it cuts the received bytes into top level elements, turns
 * the stream negotiation elements (features, TLS, compression, SASL) into calls on the connection
 * and the stanzas into packets, which go to the pending replies at once and to the listeners on a
 * thread of their own.
 */
class PacketHandler implements XmppStreamParser {
	private static final EIMLogger LOG = EIMLogger.getInstance();
	private static final String NS_TLS = "urn:ietf:params:xml:ns:xmpp-tls";
	private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String NS_COMPRESS = "http://jabber.org/protocol/compress";
	/**
	 * Takes the value of an id attribute in either quote style; the leading whitespace keeps other
	 * attribute names ending in "id" from matching. For " id='abc'" the group is "abc".
	 */
	private static final Pattern STREAM_ID = Pattern.compile("\\sid\\s*=\\s*['\"]([^'\"]*)['\"]");

	private final AbstractXmppConnection connection;
	/**
	 * Told through onFailure when reportException runs; one callback's exception is logged and
	 * does not stop the rest.
	 */
	final Collection<XmppCallback> callbacks = new CopyOnWriteArrayList<XmppCallback>();
	/**
	 * Copy-on-write so dispatch can walk the replies while other threads add or remove them.
	 */
	private final Collection<PendingReply> replies = new CopyOnWriteArrayList<PendingReply>();
	/**
	 * A ConcurrentHashMap takes no null values, which is why addListener stores ACCEPT_ALL for a
	 * null filter.
	 */
	private final Map<PacketListener, PacketFilter> listeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
	/**
	 * One thread, so listeners see packets in the order they arrived and never run on the reading
	 * thread.
	 */
	private final ExecutorService listenerExecutor;
	/**
	 * Once set by reportException or stop, dispatch hands no more packets to listeners; pending
	 * replies still get them.
	 */
	private volatile boolean done = false;

	/**
	 * Stays null until the server answers "compressed"; parse uses it to tell plain bytes from
	 * compressed ones.
	 */
	private Inflater inflater = null;
	/**
	 * Inflated bytes not yet used, the first inflatedLength of them valid; an element cut by a
	 * packet boundary waits here.
	 */
	private byte[] inflated = new byte[0];
	private int inflatedLength = 0;

	PacketHandler(AbstractXmppConnection connection) {
		this.connection = connection;
		// A daemon thread, so an unreleased handler does not keep the JVM running.
		listenerExecutor = Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, "Xmpp listener");
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * The reply is registered before it is returned, so a request sent after this call cannot be
	 * answered before it is listened for.
	 */
	PendingReply collectReply(PacketFilter filter) {
		PendingReply reply = new PendingReply(this, filter);
		replies.add(reply);
		return reply;
	}

	void removeReply(PendingReply reply) {
		replies.remove(reply);
	}

	/** Adds a listener of the received packets that the filter (null: any) accepts. */
	void addListener(PacketListener listener, PacketFilter filter) {
		((Map) listeners).put(listener, filter == null ? (Object) ACCEPT_ALL : filter);
	}

	/** Removes a listener of received packets. */
	void removeListener(PacketListener listener) {
		listeners.remove(listener);
	}

	/**
	 * done is set before the callbacks run, so no packet reaches the listeners after a failure is
	 * reported.
	 */
	void reportException(Exception e) {
		done = true;
		for (XmppCallback callback : callbacks) {
			try {
				callback.onFailure(e);
			} catch (Exception ex) {
				LOG.traceErrError(LogModule.XMPP_CONN, ex);
			}
		}
	}

	void stop() {
		done = true;
	}

	/**
	 * shutdown lets listener tasks already queued finish but takes no new ones; end frees the
	 * inflater's native memory.
	 */
	void release() {
		listenerExecutor.shutdown();
		replies.clear();
		listeners.clear();
		callbacks.clear();
		if (inflater != null) {
			inflater.end();
			inflater = null;
		}
	}

	/**
	 * Returns how many elements were handled. Plain bytes are cut one unit at a time until a
	 * "compressed" element creates the inflater; whatever follows it in the same buffer goes on to
	 * the compressed path.
	 */
	public int parse(ByteBuffer buffer) throws Exception {
		int count = 0;
		if (inflater == null) {
			int start = buffer.position();
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			int pos = 0;
			while (inflater == null) {
				int[] unit = nextUnit(data, pos, data.length);
				if (unit == null) {
					break;
				}
				pos = unit[1];
				// A whitespace-only unit moves pos but is not handled or counted.
				if (unit[0] < unit[1]) {
					handleElement(new String(data, unit[0], unit[1] - unit[0], StandardCharsets.UTF_8));
					count++;
				}
			}
			// The position moves past complete units only, so a cut element stays in the buffer
			// for the next call.
			buffer.position(start + pos);
			// Stops here while still uncompressed, or when compression began exactly at the end of
			// the buffer.
			if (inflater == null || !buffer.hasRemaining()) {
				return count;
			}
		}
		// Compressed bytes are all taken and inflated here, so the count given back is at least 1
		// once any were taken: a 0 would make the caller hand the same bytes in again.
		boolean consumed = buffer.hasRemaining();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		// Each call appends to the bytes left over from the last one, so elements split across
		// reads join up.
		inflate(data);
		int pos = 0;
		while (true) {
			int[] unit = nextUnit(inflated, pos, inflatedLength);
			if (unit == null) {
				break;
			}
			pos = unit[1];
			if (unit[0] < unit[1]) {
				handleElement(new String(inflated, unit[0], unit[1] - unit[0], StandardCharsets.UTF_8));
				count++;
			}
		}
		// Moves the unused tail to the front: with inflatedLength 100 and pos 60, 40 bytes move to
		// index 0 and inflatedLength becomes 40.
		System.arraycopy(inflated, pos, inflated, 0, inflatedLength - pos);
		inflatedLength -= pos;
		return consumed ? Math.max(count, 1) : count;
	}

	/**
	 * Inflates until inflate returns 0, meaning it needs more input or the stream has ended. The
	 * buffer grows to the larger of double its size and the exact need: from empty a 4096-byte
	 * chunk gives 4096, the next chunk 8192.
	 */
	private void inflate(byte[] data) throws DataFormatException {
		inflater.setInput(data);
		byte[] chunk = new byte[4096];
		int length;
		while ((length = inflater.inflate(chunk)) > 0) {
			if (inflatedLength + length > inflated.length) {
				byte[] grown = new byte[Math.max(inflated.length * 2, inflatedLength + length)];
				System.arraycopy(inflated, 0, grown, 0, inflatedLength);
				inflated = grown;
			}
			System.arraycopy(chunk, 0, inflated, inflatedLength, length);
			inflatedLength += length;
		}
	}

	/**
	 * Finds the next unit of the stream from pos: a complete top level element, the stream's open
	 * or close tag, or a prolog; whitespace before it is skipped.
	 *
	 * @return {start, end} of the unit (start == end for whitespace only), or null if it is not
	 *         complete yet
	 */
	static int[] nextUnit(byte[] d, int pos, int limit) {
		// Any bytes before the first '<' are passed over, not only whitespace.
		int start = pos;
		while (start < limit && d[start] != '<') {
			start++;
		}
		if (start >= limit) {
			// For pos 0, limit 3 over three spaces this gives {3, 3}, so the caller moves on; with
			// nothing skipped it gives null and waits for more bytes.
			return start > pos ? new int[] { start, start } : null;
		}
		int i = start;
		// Counts elements opened but not yet closed; the unit ends when this falls back to zero.
		int depth = 0;
		while (i < limit) {
			if (d[i] != '<') {
				i++;
				continue;
			}
			// A '<' as the last byte cannot be classified yet, so the unit counts as incomplete.
			if (i + 1 >= limit) {
				return null;
			}
			byte next = d[i + 1];
			int end;
			// A declaration or processing instruction does not change depth, so at the top it is
			// returned as a unit alone.
			if (next == '?') {
				end = indexOf(d, "?>", i + 2, limit);
				if (end < 0) return null;
				i = end + 2;
			} else if (next == '!') {
				if (startsWith(d, i, limit, "<!--")) {
					end = indexOf(d, "-->", i + 4, limit);
					if (end < 0) return null;
					i = end + 3;
				} else if (startsWith(d, i, limit, "<![CDATA[")) {
					end = indexOf(d, "]]>", i + 9, limit);
					if (end < 0) return null;
					i = end + 3;
				} else {
					end = indexOf(d, ">", i + 2, limit);
					if (end < 0) return null;
					i = end + 1;
				}
			} else if (next == '/') {
				end = indexOf(d, ">", i + 2, limit);
				if (end < 0) return null;
				i = end + 1;
				// A lone "</stream:stream>" at the top makes depth -1 and is returned by the check
				// below as the stream's close.
				depth--;
			} else {
				// tagEnd passes over quoted values, so a '>' inside an attribute does not end the
				// tag.
				end = tagEnd(d, i + 1, limit);
				if (end < 0) return null;
				i = end + 1;
				// A self-closing tag leaves depth unchanged; "<a/>" at the top is a complete unit
				// at once.
				if (d[end - 1] != '/') {
					// The stream's open tag has no matching close until the stream ends, so it is
					// returned as soon as it is read.
					if (depth == 0 && startsWith(d, start, limit, "<stream:stream")) {
						return new int[] { start, i };
					}
					depth++;
				}
			}
			// For "<iq><q/></iq>": "<iq>" makes depth 1, "<q/>" keeps it, "</iq>" brings it to 0
			// and the whole element is returned.
			if (depth <= 0) {
				return new int[] { start, i };
			}
		}
		return null;
	}

	private static int tagEnd(byte[] d, int from, int limit) {
		byte quote = 0;
		for (int i = from; i < limit; i++) {
			byte b = d[i];
			if (quote != 0) {
				if (b == quote) quote = 0;
			} else if (b == '"' || b == '\'') {
				quote = b;
			} else if (b == '>') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares each byte to a char, so the patterns used here are all ASCII.
	 */
	private static boolean startsWith(byte[] d, int at, int limit, String s) {
		if (at + s.length() > limit) {
			return false;
		}
		for (int k = 0; k < s.length(); k++) {
			if (d[at + k] != s.charAt(k)) return false;
		}
		return true;
	}

	private static int indexOf(byte[] d, String s, int from, int limit) {
		for (int i = from; i + s.length() <= limit; i++) {
			if (startsWith(d, i, limit, s)) return i;
		}
		return -1;
	}

	private void handleElement(String xml) throws Exception {
		// Declarations, comments and doctypes at the top level are dropped.
		if (xml.startsWith("<?") || xml.startsWith("<!")) {
			return;
		}
		if (xml.startsWith("<stream:stream")) {
			Matcher m = STREAM_ID.matcher(xml);
			if (m.find()) {
				connection.setStreamId(m.group(1));
			}
			return;
		}
		// A top level unit that starts with "</" can only be the stream's close tag, so the stream
		// counts as closed by the server.
		if (xml.startsWith("</")) {
			connection.handleException(new IOException("The server closed the stream"), false);
			return;
		}
		// The parser is not namespace aware, so names keep their prefix, as in "stream:features",
		// and xmlns is read as a plain attribute.
		Element root = parseXml(xml);
		String name = root.getNodeName();
		String ns = root.getAttribute("xmlns");
		if ("iq".equals(name)) {
			dispatch(parseIq(root));
		} else if ("message".equals(name)) {
			dispatch(parseMessage(root));
		} else if ("presence".equals(name)) {
			dispatch(parsePresence(root));
		} else if ("stream:features".equals(name)) {
			handleFeatures(root);
		} else if ("stream:error".equals(name)) {
			handleStreamError(root);
		} else if ("proceed".equals(name) && NS_TLS.equals(ns)) {
			// A TLS start failure goes to handleError, not to parse's caller.
			try {
				connection.startTls();
			} catch (Exception e) {
				connection.handleError(e);
			}
		} else if ("failure".equals(name) && NS_TLS.equals(ns)) {
			connection.handleError(new IOException("TLS negotiation has failed"));
		} else if ("compressed".equals(name) && NS_COMPRESS.equals(ns)) {
			// Once the inflater exists, parse's plain loop stops at this element, and every later
			// byte is treated as compressed.
			inflater = new Inflater();
			connection.packetSender.startCompression();
			connection.startCompressed();
		} else if ("failure".equals(name) && NS_COMPRESS.equals(ns)) {
			connection.notifyWaiters();
		} else if ("challenge".equals(name) && NS_SASL.equals(ns)) {
			// The challenge text goes on as received, untrimmed.
			connection.getPacketCollector().sendChallenge(root.getTextContent());
		} else if ("success".equals(name) && NS_SASL.equals(ns)) {
			connection.getPacketCollector().onAuthenticated();
			// The stream starts again on an authenticated connection
			connection.sendStreamHeader();
		} else if ("failure".equals(name) && NS_SASL.equals(ns)) {
			// The first child element names the condition; with no child the failure is reported
			// with null.
			Element condition = firstChild(root, null);
			connection.handleSaslFailure(condition == null ? null : condition.getNodeName());
		} else {
			LOG.traceWarn(LogModule.XMPP_CONN, "Unknown element received: " + xml);
		}
	}

	private void handleFeatures(Element features) throws IOException {
		boolean tlsOffered = false;
		boolean tlsRequired = false;
		boolean bind = false;
		boolean session = false;
		List<String> mechanisms = new ArrayList<String>();
		List<String> compression = new ArrayList<String>();
		for (Element child : children(features)) {
			String name = child.getNodeName();
			if ("starttls".equals(name)) {
				tlsOffered = true;
				tlsRequired = firstChild(child, "required") != null;
			} else if ("mechanisms".equals(name)) {
				for (Element m : children(child)) {
					mechanisms.add(m.getTextContent().trim());
				}
			} else if ("compression".equals(name)) {
				for (Element m : children(child)) {
					compression.add(m.getTextContent().trim());
				}
			} else if ("bind".equals(name)) {
				bind = true;
			} else if ("session".equals(name)) {
				session = true;
			}
		}
		// Called even when no compression method is offered, with an empty list.
		connection.setFeatures(compression);
		SaslAuthenticator sasl = connection.getPacketCollector();
		if (!mechanisms.isEmpty()) {
			sasl.setServerMechanisms(mechanisms);
		}
		// After authentication a features element only announces session and binding, so no TLS or
		// authentication step follows.
		if (sasl.isAuthenticated()) {
			if (session) {
				sasl.onTlsNegotiated();
			}
			if (bind) {
				sasl.onBound();
			}
			return;
		}
		OutgoingPacket.SecurityMode mode = connection.getConfig().getSecurityMode();
		// TLS is negotiated when the server offers it, it is not yet active and the connection was
		// not opened as SSL.
		if (tlsOffered && !connection.isTlsActive() && mode != OutgoingPacket.SecurityMode.SSL) {
			try {
				connection.negotiateTls(tlsRequired);
			} catch (RegistrationException e) {
				connection.handleError(e);
				return;
			}
			// Unless the mode is DISABLED, handling stops here and waits for TLS; with DISABLED
			// authentication starts at once.
			if (mode != OutgoingPacket.SecurityMode.DISABLED) {
				// the stream opens once TLS is on
				return;
			}
		} else if (!tlsOffered && !connection.isTlsActive() && mode == OutgoingPacket.SecurityMode.REQUIRED) {
			connection.handleError(new RegistrationException("Server does not support security (TLS), but the connection requires it"));
			return;
		}
		// Reached without TLS or with it already active; the stream id is the one taken from the
		// stream's open tag.
		connection.onAuthenticationStarted(connection.streamId);
	}

	private void handleStreamError(Element root) {
		String condition = null;
		String text = null;
		for (Element child : children(root)) {
			if ("text".equals(child.getNodeName())) {
				text = child.getTextContent();
			} else if (condition == null) {
				condition = child.getNodeName();
			}
		}
		StreamError error = new StreamError(condition, text, 0);
		connection.handleError(new IOException(error.toString()));
	}

	private void dispatch(final Stanza packet) {
		// Pending replies are served on the reading thread, before any listener, and one reply's
		// exception is logged without stopping the others.
		for (PendingReply reply : replies) {
			try {
				reply.processPacket(packet);
			} catch (RuntimeException e) {
				LOG.traceErrError(LogModule.XMPP_CONN, e);
			}
		}
		if (done || listeners.isEmpty()) {
			return;
		}
		// The same packet object goes to the replies and to every listener.
		listenerExecutor.execute(new Runnable() {
			public void run() {
				for (Map.Entry<PacketListener, PacketFilter> entry : listeners.entrySet()) {
					try {
						// The filter runs inside the try, so a filter that throws skips only its
						// own listener.
						if (entry.getValue().accept(packet)) {
							entry.getKey().onPacket(packet);
						}
					} catch (RuntimeException e) {
						LOG.traceErrError(LogModule.XMPP_CONN, e);
					}
				}
			}
		});
	}

	static IQ parseIq(Element root) throws Exception {
		Element child = null;
		Element error = null;
		// An error child is kept apart; the first other child element is the payload, and the
		// namespace is "" if there is none.
		for (Element e : children(root)) {
			if ("error".equals(e.getNodeName())) {
				error = e;
			} else if (child == null) {
				child = e;
			}
		}
		IQ iq;
		String ns = child == null ? "" : child.getAttribute("xmlns");
		if ("jabber:iq:auth".equals(ns)) {
			AuthIq auth = new AuthIq();
			auth.setUsername(childText(child, "username"));
			auth.setPassword(childText(child, "password"));
			auth.setDigest(childText(child, "digest"));
			auth.setResource(childText(child, "resource"));
			iq = auth;
		} else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
			BindIq bind = new BindIq();
			bind.setResource(childText(child, "resource"));
			bind.setChallenge(childText(child, "jid"));
			iq = bind;
		} else if ("jabber:iq:roster".equals(ns)) {
			RosterPacket roster = new RosterPacket();
			for (Element e : children(child)) {
				if ("item".equals(e.getNodeName())) {
					roster.addItem(parseRosterItem(e));
				}
			}
			iq = roster;
		} else if ("jabber:iq:register".equals(ns)) {
			RegistrationPacket registration = new RegistrationPacket();
			for (Element field : children(child)) {
				String name = field.getNodeName();
				if ("instructions".equals(name)) {
					registration.setInstructionText(field.getTextContent());
				} else if ("x".equals(name)) {
					registration.setTitle(childText(field, "title"));
				} else {
					registration.getFields().put(name, field.getTextContent());
				}
			}
			iq = registration;
		} else {
			// Looked up by the payload's name and namespace; a provider registered as a class is
			// created with its no-argument constructor and reads none of the payload.
			Object provider = child == null ? null : ProviderManager.getInstance().getIQProvider(child.getNodeName(), ns);
			if (provider instanceof IQProvider) {
				iq = ((IQProvider) provider).parse(parserAt(child));
			} else if (provider instanceof Class) {
				iq = (IQ) ((Class<?>) provider).getDeclaredConstructor().newInstance();
			} else {
				// With no provider the payload is kept as XML text.
				iq = new IQ();
				if (child != null) {
					iq.setChildElementXML(toXml(child));
				}
			}
		}
		readStanza(root, iq);
		IQ.IQType type = IQ.IQType.fromString(root.getAttribute("type"));
		// A missing or unknown type attribute makes the whole iq fail.
		if (type == null) {
			throw new PositionException("Bad iq type: " + root.getAttribute("type"));
		}
		iq.setType(type);
		if (error != null) {
			iq.setError(parseError(error));
		}
		return iq;
	}

	/**
	 * Reads a roster item; its attributes of other namespaces (e.g. google:roster) become an
	 * extension of that namespace holding them as values.
	 */
	static RosterPacket.MucItem parseRosterItem(Element e) {
		String name = e.getAttribute("name");
		// DOM gives "" for an absent attribute, so a missing or empty name becomes null.
		RosterPacket.MucItem item = new RosterPacket.MucItem(e.getAttribute("jid"), name.length() == 0 ? null : name);
		item.setAction(RosterPacket.RosterAction.fromString(e.hasAttribute("subscription") ? e.getAttribute("subscription") : null));
		String ask = e.getAttribute("ask");
		// ask decides the subscription type; an item with subscription "none" and no ask gets type
		// none, any other leaves it unset.
		if ("subscribe".equals(ask)) {
			item.setSubscriptionType(RosterPacket.SubscriptionType.subscribe);
		} else if ("unsubscribe".equals(ask)) {
			item.setSubscriptionType(RosterPacket.SubscriptionType.unsubscribe);
		} else if (item.getAction() == RosterPacket.RosterAction.none) {
			item.setSubscriptionType(RosterPacket.SubscriptionType.none);
		}
		for (Element group : children(e)) {
			if ("group".equals(group.getNodeName())) {
				item.addGroup(group.getTextContent());
			}
		}
		NamedNodeMap attributes = e.getAttributes();
		for (int k = 0; k < attributes.getLength(); k++) {
			String attr = attributes.item(k).getNodeName();
			int colon = attr.indexOf(':');
			// Prefixed attributes other than namespace declarations are grouped by namespace:
			// "gr:t" under an xmlns:gr declaration becomes value t of the extension for that
			// namespace.
			if (colon > 0 && !attr.startsWith("xmlns")) {
				String ns = namespaceOf(e, attr.substring(0, colon));
				// Each extension found for that namespace is cast to DelayExtension.
				DelayExtension ext = (DelayExtension) item.getExtension(ns);
				if (ext == null) {
					ext = new DelayExtension("item", ns);
					item.addExtension(ext);
				}
				ext.setValue(attr.substring(colon + 1), attributes.item(k).getNodeValue());
			}
		}
		return item;
	}

	private static String namespaceOf(Element e, String prefix) {
		// Walks up to the nearest element declaring the prefix; if none does, the prefix itself
		// stands in as the namespace.
		for (Node n = e; n instanceof Element; n = n.getParentNode()) {
			if (((Element) n).hasAttribute("xmlns:" + prefix)) {
				return ((Element) n).getAttribute("xmlns:" + prefix);
			}
		}
		return prefix;
	}

	static Message parseMessage(Element root) throws Exception {
		Message message = new Message();
		readStanza(root, message);
		message.setType(Message.MessageType.fromString(root.getAttribute("type")));
		for (Element e : children(root)) {
			String name = e.getNodeName();
			// Only the first subject, body or thread is kept as such; a second body fails its test
			// and is stored as an extension.
			if ("subject".equals(name) && message.getSubject() == null) {
				message.setSubject(e.getTextContent());
			} else if ("body".equals(name) && message.getBody() == null) {
				message.setBody(e.getTextContent());
			} else if ("thread".equals(name) && message.getThread() == null) {
				message.setThread(e.getTextContent());
			} else if ("error".equals(name)) {
				message.setError(parseError(e));
			} else {
				message.addExtension(parseExtension(e));
			}
		}
		return message;
	}

	static PresencePacket parsePresence(Element root) throws Exception {
		String type = root.getAttribute("type");
		PresencePacket presence;
		try {
			// An empty or missing type reaches fromString as null; a type it rejects becomes a
			// PositionException.
			presence = new PresencePacket(PresencePacket.PresenceType.fromString(type.length() == 0 ? null : type));
		} catch (IllegalArgumentException e) {
			throw new PositionException("Bad presence type: " + type);
		}
		readStanza(root, presence);
		for (Element e : children(root)) {
			String name = e.getNodeName();
			if ("status".equals(name)) {
				presence.setStatus(e.getTextContent());
			} else if ("show".equals(name)) {
				presence.setMode(PresencePacket.PresenceMode.fromString(e.getTextContent().trim()));
			} else if ("priority".equals(name)) {
				try {
					// NumberFormatException is an IllegalArgumentException, so a non-numeric
					// priority is caught here.
					presence.setPriority(Integer.parseInt(e.getTextContent().trim()));
				} catch (IllegalArgumentException ex) {
					// a bad priority is left out
				}
			} else if ("error".equals(name)) {
				presence.setError(parseError(e));
			} else {
				presence.addExtension(parseExtension(e));
			}
		}
		return presence;
	}

	private static void readStanza(Element root, Stanza stanza) {
		// Only present attributes are copied, so a missing one leaves the stanza's own value.
		if (root.hasAttribute("id")) {
			stanza.setPacketId(root.getAttribute("id"));
		}
		if (root.hasAttribute("to")) {
			stanza.setTo(root.getAttribute("to"));
		}
		if (root.hasAttribute("from")) {
			stanza.setFrom(root.getAttribute("from"));
		}
	}

	/**
	 * Reads an extension with its registered provider; one that no provider knows is kept as read.
	 */
	static ExtensionElement parseExtension(Element e) throws Exception {
		Object provider = ProviderManager.getInstance().getExtensionProvider(e.getNodeName(), e.getAttribute("xmlns"));
		if (provider instanceof ExtensionProvider) {
			return ((ExtensionProvider) provider).parse(parserAt(e));
		} else if (provider instanceof Class) {
			// A provider class only yields an empty new instance; the element's content is not
			// read into it.
			return (ExtensionElement) ((Class<?>) provider).getDeclaredConstructor().newInstance();
		}
		// With no provider, attributes other than xmlns and each child's text are stored under
		// their names.
		DelayExtension extension = new DelayExtension(e.getNodeName(), e.getAttribute("xmlns"));
		NamedNodeMap attributes = e.getAttributes();
		for (int k = 0; k < attributes.getLength(); k++) {
			Node a = attributes.item(k);
			if (!"xmlns".equals(a.getNodeName())) {
				extension.setAttribute(a.getNodeName(), a.getNodeValue());
			}
		}
		for (Element child : children(e)) {
			extension.setValue(child.getNodeName(), child.getTextContent());
		}
		return extension;
	}

	static Stanza.Error parseError(Element e) {
		int code = 0;
		try {
			// An absent code attribute reads as "", which fails to parse and leaves the code 0.
			code = Integer.parseInt(e.getAttribute("code"));
		} catch (NumberFormatException ex) {
			// no legacy code
		}
		String condition = null;
		String text = null;
		for (Element child : children(e)) {
			if ("text".equals(child.getNodeName())) {
				text = child.getTextContent();
			} else if (condition == null) {
				condition = child.getNodeName();
			}
		}
		String type = e.getAttribute("type");
		return new Stanza.Error(code, type.length() == 0 ? null : type, condition, text);
	}

	/**
	 * @return the text of the named child, "" for an empty one, null if there is none
	 */
	private static String childText(Element parent, String name) {
		Element child = firstChild(parent, name);
		return child == null ? null : child.getTextContent();
	}

	/**
	 * A null name matches the first child element of any name.
	 */
	private static Element firstChild(Element parent, String name) {
		for (Element child : children(parent)) {
			if (name == null || name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Only element children, so whitespace and text between them are skipped.
	 */
	private static List<Element> children(Element parent) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int k = 0; k < nodes.getLength(); k++) {
			if (nodes.item(k) instanceof Element) {
				result.add((Element) nodes.item(k));
			}
		}
		return result;
	}

	static Element parseXml(String xml) throws PositionException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setExpandEntityReferences(false);
			// setFeature throws if the parser does not know this feature; that, like any parse
			// error, comes out as a PositionException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new PositionException("Bad XML element: " + e.getMessage(), null, e);
		}
	}

	/**
	 * @return a parser over the element, on its start tag
	 */
	private static XmlParser parserAt(Element e) throws Exception {
		XmlParser parser = new XmlParserImpl();
		parser.setInput(new StringReader(toXml(e)));
		// One next() moves the parser onto the element's start tag, since toXml writes no
		// declaration before it.
		parser.next();
		return parser;
	}

	private static String toXml(Element e) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(e), new StreamResult(out));
		return out.toString();
	}

	/**
	 * Stands in for a null filter in the listeners map.
	 */
	private static final PacketFilter ACCEPT_ALL = new PacketFilter() {
		public boolean accept(Stanza packet) {
			return true;
		}
	};
}
