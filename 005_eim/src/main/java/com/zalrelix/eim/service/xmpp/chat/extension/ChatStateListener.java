package com.zalrelix.eim.service.xmpp.chat.extension;

/**
 * Told of the chat states (XEP-0085) that a contact sends: composing, paused and the others.
 */
public interface ChatStateListener {

	/** A chat state came with a message. */
	void onChatStateNotify(String fullName, String chatState);

	/** The contact asks which chat states are supported. */
	void onChatStateRequest(String fullName, String chatState);

	/** The contact's chat state changed, other than to composing or away from it. */
	void onChatStateChanged(String fullName, String chatState);

	/** The contact started composing a reply. */
	void onComposingStart(String fullName, String chatState);

	/** The contact stopped composing. */
	void onComposingCancel(String fullName, String chatState);
}
