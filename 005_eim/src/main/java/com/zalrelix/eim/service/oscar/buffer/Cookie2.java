package com.zalrelix.eim.service.oscar.buffer;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

/**
 * Buffer over a received HTTP gateway body; it is read by offset and advanced with skip.
 */
public final class Cookie2 extends ByteBlock {
	private Cookie2(final ByteBlock block, final int offset, final int length) {
		super(block, offset, length);
	}

	public static Cookie2 wrap(final byte[] bytes) {
		return new Cookie2(ByteBlock.wrap(bytes), 0, bytes.length);
	}

	/** Bytes left in this buffer. */
	public int remaining() {
		return getLength();
	}

	public byte getByte(final int index) {
		return get(index);
	}

	public Cookie2 slice(final int offset, final int length) {
		return new Cookie2(this, offset, length);
	}

	/** The rest of the buffer after the first count bytes. */
	public Cookie2 skip(final int count) {
		return new Cookie2(this, count, getLength() - count);
	}

	public byte[] getBytes() {
		return toByteArray();
	}
}
