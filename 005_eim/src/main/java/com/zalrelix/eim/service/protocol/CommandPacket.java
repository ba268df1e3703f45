/*
 * Builds a generic command request with persist=1, session key, cmd, dsn, lid, a request id and an
 * escaped body, in that order.
 */
package com.zalrelix.eim.service.protocol;

public class CommandPacket extends OutgoingPacket {

	/**
	 * A static counter shared by all instances: the first packet gets rid 1, the next 2, and so
	 * on.
	 */
	private static int requestCounter = 1;

	public CommandPacket(int sessionKey, int w, int dsn, int lid, String body) {
		putInt(persist, 1);
		putInt(Tokens.sessionKey, sessionKey);
		putInt(command, w);
		putInt(dataSeqNum, dsn);
		putInt(listId, lid);
		putInt(ridKey, nextRequestId());
		putEscaped(Tokens.body, body);
	}

	public int getRid() {
		return Integer.parseInt(fields.get(ridKey));
	}

	private static int nextRequestId() {
		return requestCounter++;
	}

}
