/*
 * Callback contract for authentication setup: it receives the mechanism names the server offers
 * and prefers, and the server's features packet.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.error.PresencePacket;

import java.util.Collection;

public interface AuthListener {

    void setServerMechanisms(Collection<String> mechanisms);

	void onMechanisms(Collection<String> mechanisms);
	
	void onPreferredMechanisms(Collection<String> mechanisms);

	void onFeatures(PresencePacket packet);
}
