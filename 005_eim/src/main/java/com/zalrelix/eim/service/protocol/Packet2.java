package com.zalrelix.eim.service.protocol;

/**
 * A packet that the client sends to the server.
 */
public interface Packet2 {
	/**
	 * The packet in wire form, \key\value pairs closed by \final\.
	 */
	String serialize();
}
