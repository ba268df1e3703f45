/*
 * Checks the XMPP login mechanisms against the SASL standards. A SentConnection keeps the XML of
 * every stanza a mechanism sends, and lastContent decodes the Base64 text of the last auth or
 * response element. PLAIN output is compared with the expected bytes. DIGEST-MD5 is played through
 * a full exchange against the JDK's SaslServer, and the non-SASL AuthIq digest is compared with a
 * known value.
 */
package com.zalrelix.eim.service.xmpp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.service.xmpp.chat.sasl.DigestMd5Mechanism;
import com.zalrelix.eim.service.xmpp.chat.sasl.PlainMechanism;
import com.zalrelix.eim.service.xmpp.error.AuthIq;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.junit.Test;

/**
 * The login answers: SASL PLAIN and DIGEST-MD5 responses, checked by the JDK's SASL server, and
 * the digest of the non-SASL login.
 */
public class XmppSaslAuthTest {
	/**
	 * Matches a whole auth or response element. The backreference makes the closing tag match the
	 * opening one, and group 2 is the Base64 text, which may be empty.
	 */
	private static final Pattern CONTENT = Pattern.compile("<(auth|response)[^>]*>([^<]*)</\\1>");

	/** Keeps the elements the authenticator sends. */
	private static class SentConnection extends AbstractXmppConnection {
		final List<String> sent = new ArrayList<String>();

		SentConnection() {
			// No outgoing packet is given; sendPacket is overridden below to keep stanzas instead
			// of sending them.
			super(null);
		}

		@Override
		public void sendPacket(Stanza packet) {
			sent.add(packet.toXml());
		}

		@Override
		public String getServerName() {
			return "example.com";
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

	private static byte[] lastContent(SentConnection connection, String element) {
		// Only the last sent element is read, and matches() requires it to be one complete auth or
		// response element.
		Matcher m = CONTENT.matcher(connection.sent.get(connection.sent.size() - 1));
		assertTrue(connection.sent.toString(), m.matches());
		assertEquals(element, m.group(1));
		// Empty content decodes to an empty array.
		return Base64.getDecoder().decode(m.group(2));
	}

	@Test
	public void plainSendsUserAndPasswordInTheAuthElement() throws Exception {
		SentConnection connection = new SentConnection();
		new PlainMechanism(connection.getPacketCollector()).sendMessage("joe", "example.com", "s3cret", 0);

		assertTrue(connection.sent.get(0).startsWith("<auth mechanism=\"PLAIN\""));
		// PLAIN carries an empty authorization id, a NUL, the user, a NUL and the password, all in
		// one Base64 string.
		assertEquals("\0joe\0s3cret", new String(lastContent(connection, "auth"), StandardCharsets.UTF_8));
	}

	@Test
	public void digestMd5ResponsesAreAcceptedByASaslServer() throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		// The JDK server asks for name, password, authorization and realm through these callbacks.
		// The password set here has to equal the one the client was given.
		SaslServer server = Sasl.createSaslServer("DIGEST-MD5", "xmpp", "example.com", props, callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					NameCallback name = (NameCallback) callback;
					assertEquals("joe", name.getDefaultName());
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword("s3cret".toCharArray());
				} else if (callback instanceof AuthorizeCallback) {
					AuthorizeCallback authorize = (AuthorizeCallback) callback;
					// Authorizes only when the client acts as itself, which makes
					// getAuthorizationID below return joe.
					authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
				} else if (callback instanceof RealmCallback) {
					RealmCallback realm = (RealmCallback) callback;
					realm.setText(realm.getDefaultText());
				}
			}
		});

		SentConnection connection = new SentConnection();
		DigestMd5Mechanism mechanism = new DigestMd5Mechanism(connection.getPacketCollector());
		mechanism.sendMessage("joe", "example.com", "s3cret", 0);
		// DIGEST-MD5 opens with an empty auth element and then waits for the server's challenge.
		assertEquals("<auth mechanism=\"DIGEST-MD5\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"></auth>", connection.sent.get(0));

		// The server's first challenge answers an empty initial response; it reaches the mechanism
		// in Base64, as an XMPP server would send it.
		byte[] challenge = server.evaluateResponse(new byte[0]);
		mechanism.processChallenge(Base64.getEncoder().encodeToString(challenge));
		// Evaluating the client's response completes the exchange on the server side and returns
		// the rspauth proof; a wrong digest makes the server throw.
		byte[] rspauth = server.evaluateResponse(lastContent(connection, "response"));
		assertTrue(server.isComplete());
		assertEquals("joe", server.getAuthorizationID());

		// the server's proof is checked and answered with an empty response
		mechanism.processChallenge(Base64.getEncoder().encodeToString(rspauth));
		assertEquals("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"></response>",
			connection.sent.get(connection.sent.size() - 1));
	}

	@Test
	public void nonSaslDigestIsShaOfStreamIdAndPassword() {
		// the example of XEP-0078
		AuthIq auth = new AuthIq();
		auth.setDigest("3EE948B0", "Calli0pe");
		// The digest is the lowercase hex SHA-1 of the stream id followed by the password.
		assertEquals("48fc78be9ec8f86d8ce1c39c320c97c21d62334d", auth.getDigest());
		auth.setUsername("bill");
		auth.setResource("globe");
		// Username, digest and resource are written in that order inside the jabber:iq:auth query.
		assertTrue(auth.toXml().contains("<query xmlns=\"jabber:iq:auth\"><username>bill</username>"
			+ "<digest>48fc78be9ec8f86d8ce1c39c320c97c21d62334d</digest><resource>globe</resource></query>"));
	}
}
