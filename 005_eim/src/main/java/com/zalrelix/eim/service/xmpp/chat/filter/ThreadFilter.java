/*
 * Accepts messages whose thread equals the given one exactly; non-messages and messages with no
 * thread are refused.
 */
package com.zalrelix.eim.service.xmpp.chat.filter;

import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * Accepts the messages of a thread.
 */
public class ThreadFilter implements PacketFilter {
	private final String thread;

	public ThreadFilter(String thread) {
		if (thread == null) {
			// A non-null thread lets accept call equals on it without a null check, even when the
			// message has no thread.
			throw new IllegalArgumentException("Thread cannot be null.");
		}
		this.thread = thread;
	}

	public boolean accept(Stanza packet) {
		return packet instanceof Message && thread.equals(((Message) packet).getThread());
	}
}
