package com.zalrelix.eim.service.xmpp.chat.bind;

/**
 * Told of the full JID once the user is bound on a compressed connection.
 */
public interface BindListener {

	void onBound(String jid);
}
