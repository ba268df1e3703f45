package com.zalrelix.eim.service.xmpp.chat;

/**
 * Listener for connection state changes of a chat.
 *
 */
public interface ConnectionStateListener
{
	/**
	 * Called when the chat connection state changed
	 */
	void onStateChanged(ChatThread chatThread, boolean state);
}
