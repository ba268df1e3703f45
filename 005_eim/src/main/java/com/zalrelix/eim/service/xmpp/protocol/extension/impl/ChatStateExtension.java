/*
 * Message extension that carries one ChatState, written as an empty element named after the state
 * in NAMESPACE. ChatStateTracker reads it back by that namespace and that element name.
 */
package com.zalrelix.eim.service.xmpp.protocol.extension.impl;

import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.protocol.extension.ChatState;

/**
 * A chat state sent with a message (http://jabber.org/protocol/chatstates), e.g. composing.
 */
public class ChatStateExtension implements ExtensionElement {
	public static final String NAMESPACE = "http://jabber.org/protocol/chatstates";

	private final ChatState state;

	public ChatStateExtension(ChatState state) {
		this.state = state;
	}

	public ChatState getState() {
		return state;
	}

	/**
	 * The enum name is the element name, which ChatState.valueOf turns back into the state.
	 */
	public String getElementName() {
		return state.name();
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXml() {
		return "<" + state.name() + " xmlns=\"" + NAMESPACE + "\"/>";
	}
}
