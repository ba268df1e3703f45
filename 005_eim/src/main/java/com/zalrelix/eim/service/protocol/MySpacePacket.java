package com.zalrelix.eim.service.protocol;

/**
 * A packet that the client sends to the server.
 */
public interface MySpacePacket {
	/**
	 * The packet in wire form, \key\value pairs closed by \final\.
	 */
	String serialize();
}
