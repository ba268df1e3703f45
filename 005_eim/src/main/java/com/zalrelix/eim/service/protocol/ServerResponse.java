/*
 * Gives typed read access to an incoming packet whose fields come from the paired token list.
 */
package com.zalrelix.eim.service.protocol;

import java.util.List;

public class ServerResponse extends BasePacket implements IncomingPacket {
	public ServerResponse(List<String> data) {
		super(data);
	}

	ServerResponse(ServerResponse r) {
		super(r);
	}

	/**
	 * Returns the name of the server command
	 */
	public String getCommandName() {
		// The first key in insertion order names the command; an empty packet throws
		// NoSuchElementException.
		return fields.keySet().iterator().next();
	}

	public int getMtfValue() {
		final String mtf = getValue(mtfKey);
		// A missing "mtf" field counts as 0.
		return mtf == null ? 0 : Integer.parseInt(mtf);
	}

	public String getValue(String key) {
		return fields.get(key);
	}

	public int getInt(String key) {
		// Throws NumberFormatException when the key is absent or not numeric.
		return Integer.parseInt(fields.get(key));
	}
}
