/*
 * Base for server-packet handlers: each subclass keeps the owning session and implements handle
 * for one kind of response.
 */
package com.zalrelix.eim.service.handler;

import com.zalrelix.eim.service.protocol.ServerResponse;

/**
 * Base class for handlers of server packets.
 */
abstract class PacketHandler {
	final MySpaceUserSession session;

	PacketHandler(MySpaceUserSession session) {
		this.session = session;
	}

	abstract void handle(ServerResponse packet) throws MySpaceProtocolException, MySpaceException;
}
