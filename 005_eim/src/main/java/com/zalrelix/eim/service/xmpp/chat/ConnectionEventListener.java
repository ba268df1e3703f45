package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.error.Message;

/**
 * Called once per received message, together with the ChatThread it arrived on.
 */
public interface ConnectionEventListener
{
	/**
	 * Handles chat events from xmpp
	 * 
	 * @param chat
	 *            The chat that brought this change
	 * @param message
	 *            chat message received
	 */
	void onEvent(ChatThread chat, Message message);
}
