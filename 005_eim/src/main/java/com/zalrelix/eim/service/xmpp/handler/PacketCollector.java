package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.eim.service.xmpp.chat.PendingReply;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Handles the packets that a PendingReply collects.
 */
public interface PacketCollector {

	/**
	 * @param packet a packet accepted by the filter of the pending reply
	 * @param pendingReply the pending reply, which the handler cancels once it needs no more answers
	 */
	void processPacket(Stanza packet, PendingReply pendingReply);
}
