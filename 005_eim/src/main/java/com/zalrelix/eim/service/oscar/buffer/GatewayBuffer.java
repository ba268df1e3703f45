package com.zalrelix.eim.service.oscar.buffer;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * Buffer over a received HTTP gateway body; it is read by offset and advanced with skip.
 */
public final class GatewayBuffer extends ByteBlock {
	private GatewayBuffer(final ByteBlock block, final int offset, final int length) {
		super(block, offset, length);
	}

	public static GatewayBuffer wrap(final byte[] bytes) {
		return new GatewayBuffer(ByteBlock.wrap(bytes), 0, bytes.length);
	}

	/** Bytes left in this buffer. */
	public int remaining() {
		return getLength();
	}

	public byte getByte(final int index) {
		return get(index);
	}

	public GatewayBuffer slice(final int offset, final int length) {
		return new GatewayBuffer(this, offset, length);
	}

	/** The rest of the buffer after the first count bytes. */
	public GatewayBuffer skip(final int count) {
		return new GatewayBuffer(this, count, getLength() - count);
	}

	public byte[] getBytes() {
		return toByteArray();
	}
}
