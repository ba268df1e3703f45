package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Told of the packets that its filter accepts, received or sent.
 */
public interface PacketListener {

	void onPacket(Stanza packet);
}
