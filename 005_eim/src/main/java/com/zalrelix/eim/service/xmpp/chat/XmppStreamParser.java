package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.comm.common.ByteBuffer;

/**
 * Reads the XML stream of a connection from the received bytes.
 */
public interface XmppStreamParser {

	/**
	 * Reads the complete elements at the buffer's position and leaves the position after the last
	 * one read.
	 *
	 * @return the number of elements read; 0 when more bytes are needed
	 */
	int parse(ByteBuffer buffer) throws Exception;
}
