package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

/**
 * Writes the stanzas and raw XML of a connection to its session. Interceptors see each stanza
 * before it is written, listeners after; once compression is on, the bytes are zlib compressed.
 */
class PacketSender {
	private final ISessionSimple session;
	private final long timeoutMs;
	private final Map<PacketListener, PacketFilter> listeners = new ConcurrentHashMap<PacketListener, PacketFilter>();
	private final Map<PacketInterceptor, PacketFilter> interceptors = new ConcurrentHashMap<PacketInterceptor, PacketFilter>();
	private final StringBuilder pending = new StringBuilder();
	private Deflater deflater = null;
	private volatile boolean done = false;

	PacketSender(ISessionSimple session, long timeoutMs) {
		this.session = session;
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Writes the stanza at once, with any raw XML still pending before it.
	 *
	 * @throws IllegalStateException if the sender is stopped or the write fails
	 */
	void sendStanza(Stanza packet) {
		if (done) {
			throw new IllegalStateException("Sender stopped");
		}
		for (Map.Entry<PacketInterceptor, PacketFilter> entry : interceptors.entrySet()) {
			if (entry.getValue() == null || entry.getValue().accept(packet)) {
				entry.getKey().onPacket(packet);
			}
		}
		try {
			sendRaw(packet.toXml(), true);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot send packet", e);
		}
		for (Map.Entry<PacketListener, PacketFilter> entry : listeners.entrySet()) {
			if (entry.getValue() == null || entry.getValue().accept(packet)) {
				entry.getKey().onPacket(packet);
			}
		}
	}

	/**
	 * Adds the XML to what is pending, and writes all of it when flush is true.
	 */
	void sendRaw(String xml, boolean flush) throws IOException {
		synchronized (pending) {
			pending.append(xml);
			if (flush) {
				writePending();
			}
		}
	}

	/**
	 * Writes the XML that is pending.
	 *
	 * @throws IllegalStateException if the write fails
	 */
	void flush() {
		try {
			writePending();
		} catch (IOException e) {
			throw new IllegalStateException("Write failed", e);
		}
	}

	/**
	 * Writes the XML that is pending; a write is given up after the timeout.
	 */
	private void writePending() throws IOException {
		synchronized (pending) {
			if (pending.length() == 0 || done) {
				return;
			}
			byte[] data = pending.toString().getBytes(StandardCharsets.UTF_8);
			pending.setLength(0);
			if (deflater != null) {
				data = deflate(data);
			}
			final byte[] bytes = data;
			if (!session.writeBlock(new IPacketOutRaw() {
				public byte[] getData() {
					return bytes;
				}
			}, timeoutMs)) {
				throw new IOException("Write timed out after " + timeoutMs + " ms");
			}
		}
	}

	/**
	 * From now on the bytes written are compressed, each flush ending a zlib sync block.
	 */
	void startCompression() {
		synchronized (pending) {
			deflater = new Deflater();
		}
	}

	private byte[] deflate(byte[] data) {
		deflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
		byte[] chunk = new byte[4096];
		int deflated;
		do {
			deflated = deflater.deflate(chunk, 0, chunk.length, Deflater.SYNC_FLUSH);
			out.write(chunk, 0, deflated);
		} while (deflated == chunk.length);
		return out.toByteArray();
	}

	/** Adds a listener told of each stanza sent that the filter (null: any) accepts. */
	void addListener(PacketListener listener, PacketFilter filter) {
		((Map) listeners).put(listener, filter == null ? (Object) ACCEPT_ALL : filter);
	}

	/** Removes a listener of sent stanzas. */
	void removeListener(PacketListener listener) {
		listeners.remove(listener);
	}

	/** Adds an interceptor that may change each stanza the filter (null: any) accepts before it is sent. */
	void addInterceptor(PacketInterceptor interceptor, PacketFilter filter) {
		((Map) interceptors).put(interceptor, filter == null ? (Object) ACCEPT_ALL : filter);
	}

	void stop() {
		done = true;
	}

	void release() {
		listeners.clear();
		interceptors.clear();
		synchronized (pending) {
			pending.setLength(0);
			if (deflater != null) {
				deflater.end();
				deflater = null;
			}
		}
	}

	private static final PacketFilter ACCEPT_ALL = new PacketFilter() {
		public boolean accept(Stanza packet) {
			return true;
		}
	};
}
