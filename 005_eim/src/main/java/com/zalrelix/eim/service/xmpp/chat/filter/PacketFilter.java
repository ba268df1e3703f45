package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Chooses the packets that a listener or a pending reply gets.
 */
public interface PacketFilter {

	boolean accept(Stanza packet);
}
