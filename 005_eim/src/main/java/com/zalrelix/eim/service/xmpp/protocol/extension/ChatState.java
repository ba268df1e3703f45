package com.zalrelix.eim.service.xmpp.protocol.extension;

/**
 * The chat states of XEP-0085.
 */
public enum ChatState {
	active, composing, paused, inactive, gone
}
