package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.handler.PacketCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Collects the received packets that its filter accepts, until it is cancelled: they go to its
 * collector, or wait in a queue for waitForResponse (or for a collector set later).
 */
public class PendingReply {
	private final PacketFilter filter;
	private final PacketHandler handler;
	private final LinkedBlockingQueue<Stanza> queue = new LinkedBlockingQueue<Stanza>();
	private PacketCollector collector = null;
	private volatile boolean cancelled = false;

	PendingReply(PacketHandler handler, PacketFilter filter) {
		this.handler = handler;
		this.filter = filter;
	}

	public PacketFilter getFilter() {
		return filter;
	}

	/**
	 * Hands the packets already collected, then each one that follows, to the collector.
	 */
	public void setCollector(PacketCollector collector) {
		List<Stanza> waiting = new ArrayList<Stanza>();
		synchronized (this) {
			this.collector = collector;
			queue.drainTo(waiting);
		}
		for (Stanza packet : waiting) {
			if (!cancelled) {
				collector.processPacket(packet, this);
			}
		}
	}

	/**
	 * Stops collecting; packets that arrive later are not collected.
	 */
	public void cancel() {
		if (!cancelled) {
			cancelled = true;
			handler.removeReply(this);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @return the next packet collected, or null if none came within the timeout (ms) or the
	 *         thread was interrupted
	 */
	public Stanza waitForResponse(long timeout) {
		try {
			return queue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * @return the next packet collected, or null if there is none yet
	 */
	public Stanza pollResult() {
		return queue.poll();
	}

	void processPacket(Stanza packet) {
		if (cancelled || packet == null || (filter != null && !filter.accept(packet))) {
			return;
		}
		PacketCollector current;
		synchronized (this) {
			current = collector;
			if (current == null) {
				queue.add(packet);
				return;
			}
		}
		current.processPacket(packet, this);
	}
}
