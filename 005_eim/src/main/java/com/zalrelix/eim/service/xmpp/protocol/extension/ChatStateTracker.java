/*
 * Turns the chat states on a connection's messages into calls on the listener set with
 * setGroupHandler, comparing each state with the sender's last one. The constructor registers the
 * tracker for every Message, and stop unregisters it and forgets the stored states. Every known
 * state goes to onChatStateNotify, and then at most one of the start, cancel or changed calls
 * follows.
 */
package com.zalrelix.eim.service.xmpp.protocol.extension;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.extension.ChatStateListener;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.protocol.extension.impl.ChatStateExtension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands the chat states (XEP-0085) of the messages a connection receives to the group handler.
 * Composing starts a reply; any other state after composing cancels it.
 */
public class ChatStateTracker implements PacketListener {
	private final AbstractXmppConnection connection;
	/**
	 * Holds the last state of each sender address. A gone state removes the entry, so that
	 * sender's next state is compared with null.
	 */
	private final Map<String, ChatState> lastStates = new ConcurrentHashMap<String, ChatState>();
	private volatile ChatStateListener groupHandler = null;

	public ChatStateTracker(AbstractXmppConnection connection) {
		this.connection = connection;
		connection.addPacketListener(this, new PacketTypeFilter(Message.class));
	}

	public void setGroupHandler(ChatStateListener groupHandler) {
		this.groupHandler = groupHandler;
	}

	/** Stops listening to the connection. */
	public void stop() {
		connection.removePacketListener(this);
		lastStates.clear();
	}

	public void onPacket(Stanza packet) {
		// The handler is read once, so a concurrent setGroupHandler cannot swap it in the middle
		// of the call.
		ChatStateListener listener = groupHandler;
		ExtensionElement extension = packet.getExtension(ChatStateExtension.NAMESPACE);
		if (listener == null || extension == null || packet.getFrom() == null)
			return;
		String from = packet.getFrom();
		String name = extension.getElementName();
		ChatState state;
		try {
			state = ChatState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return; // not a chat state of XEP-0085
		}
		// Example: composing then paused gives a start, then a cancel. Active then active gives
		// only the notify. Two gone states in a row each report a change, because the second one
		// finds no entry.
		ChatState previous = (state == ChatState.gone) ? lastStates.remove(from) : lastStates.put(from, state);
		listener.onChatStateNotify(from, name);
		if (state == ChatState.composing) {
			if (previous != ChatState.composing)
				listener.onComposingStart(from, name);
		} else if (previous == ChatState.composing) {
			listener.onComposingCancel(from, name);
		} else if (previous != state) {
			listener.onChatStateChanged(from, name);
		}
	}
}
