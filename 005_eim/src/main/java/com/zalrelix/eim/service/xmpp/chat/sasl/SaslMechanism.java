package com.zalrelix.eim.service.xmpp.chat.sasl;

import com.zalrelix.eim.service.xmpp.chat.AccountException;
import com.zalrelix.eim.service.xmpp.chat.SaslAuthenticator;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

/**
 * A SASL mechanism: it sends the auth element and answers the server's challenges. The work of
 * the mechanism is done by the JDK's SASL client of that name.
 */
public abstract class SaslMechanism implements CallbackHandler {
	private final SaslAuthenticator authenticator;
	protected SaslClient saslClient;
	protected String authenticationId;
	protected String password;
	protected String hostname;

	public SaslMechanism(SaslAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * @return the name of the mechanism, e.g. "DIGEST-MD5"
	 */
	protected abstract String getName();

	/**
	 * Starts the authentication: sends the auth element with the first response, if the
	 * mechanism has one.
	 *
	 * @param username the user name, without host
	 * @param host the XMPP domain
	 * @param password the password
	 * @param timeout not used by the mechanisms of the JDK
	 */
	public void sendMessage(String username, String host, String password, int timeout) throws IOException, AccountException {
		this.authenticationId = username;
		this.password = password;
		this.hostname = host;
		String[] mechanisms = { getName() };
		Map<String, String> props = new HashMap<String, String>();
		saslClient = Sasl.createSaslClient(mechanisms, null, "xmpp", host, props, this);
		if (saslClient == null) {
			throw new AccountException("SASL mechanism not available: " + getName());
		}
		String response = null;
		if (saslClient.hasInitialResponse()) {
			response = encode(saslClient.evaluateChallenge(new byte[0]));
		}
		authenticate(response);
	}

	/**
	 * Sends the auth element with the (base64) first response, or none.
	 */
	protected void authenticate(String response) {
		StringBuilder stanza = new StringBuilder();
		stanza.append("<auth mechanism=\"").append(getName());
		stanza.append("\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
		if (response != null && response.length() > 0) {
			stanza.append(response);
		} else if (response != null) {
			stanza.append('=');
		}
		stanza.append("</auth>");
		authenticator.sendPacket(new RawElement(stanza.toString()));
	}

	/**
	 * Answers a challenge (base64, as received) with a response element.
	 */
	public void processChallenge(String challenge) throws IOException {
		byte[] response;
		if (challenge != null && challenge.trim().length() > 0 && !"=".equals(challenge.trim())) {
			response = saslClient.evaluateChallenge(Base64.getMimeDecoder().decode(challenge.trim()));
		} else {
			response = saslClient.evaluateChallenge(new byte[0]);
		}
		respond(response);
	}

	/**
	 * Sends a response element with the response, base64 encoded.
	 */
	protected void respond(byte[] response) {
		StringBuilder stanza = new StringBuilder("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
		if (response != null && response.length > 0) {
			stanza.append(encode(response));
		}
		stanza.append("</response>");
		authenticator.sendPacket(new RawElement(stanza.toString()));
	}

	private static String encode(byte[] data) {
		return data == null ? "" : Base64.getEncoder().encodeToString(data);
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(authenticationId);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
			} else if (callback instanceof RealmCallback) {
				RealmCallback realm = (RealmCallback) callback;
				realm.setText(realm.getDefaultText() != null ? realm.getDefaultText() : hostname);
			} else if (!(callback instanceof RealmChoiceCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}

	/**
	 * An element of the SASL exchange, sent as it is written.
	 */
	static class RawElement extends Stanza {
		private final String xml;

		RawElement(String xml) {
			this.xml = xml;
		}

		@Override
		public String toXml() {
			return xml;
		}
	}


}
