package com.zalrelix.eim.service.xmpp.error;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The non-SASL authentication iq (jabber:iq:auth). The server's answer to a get lists the fields
 * it accepts: a field that is offered is non-null, empty when it carries no value.
 */
public class AuthIq extends IQ {
	private String username = null;
	private String password = null;
	private String digest = null;
	private String resource = null;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDigest() {
		return digest;
	}

	/**
	 * Sets the digest as the hex SHA-1 of the stream id followed by the password.
	 */
	public void setDigest(String streamId, String password) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] hash = sha.digest(((streamId == null ? "" : streamId) + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b & 0xff));
			}
			this.digest = hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the digest as read from the server.
	 */
	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:auth\">");
		appendField(buf, "username", username);
		appendField(buf, "digest", digest);
		if (digest == null) {
			appendField(buf, "password", password);
		}
		appendField(buf, "resource", resource);
		return buf.append("</query>").toString();
	}

	private static void appendField(StringBuilder buf, String name, String value) {
		if (value == null) {
			return;
		}
		if (value.length() == 0) {
			buf.append('<').append(name).append("/>");
		} else {
			buf.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
		}
	}
}
