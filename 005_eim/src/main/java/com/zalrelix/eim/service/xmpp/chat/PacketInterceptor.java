package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Has a single method, so an anonymous class can implement it.
 */
public interface PacketInterceptor
{
	
	/**
	 * Process this packet.
	 *
	 * @param packet packet to process.
	 */
	void onPacket(Stanza packet);

}
