package com.zalrelix.eim.util.exception;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian (network order) reading and writing of the unsigned numbers and strings of the
 * OSCAR protocol.
 */
public final class ByteCodec {

	private ByteCodec() {
	}

	/** Two bytes, high byte first, of the low 16 bits of value. */
	public static byte[] encodeUShort(final int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** Four bytes, high byte first, of the low 32 bits of value. */
	public static byte[] encodeUInt(final long value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static byte[] encodeString(final String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static void writeShort(final OutputStream out, final int value) throws IOException {
		out.write(encodeUShort(value));
	}

	public static void writeInt(final OutputStream out, final long value) throws IOException {
		out.write(encodeUInt(value));
	}

	/** Unsigned 16-bit value at offset. */
	public static int readUShort(final ByteBlock block, final int offset) {
		return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
	}

	/** Same as readUShort: OSCAR lengths and types are unsigned. */
	public static int readShort(final ByteBlock block, final int offset) {
		return readUShort(block, offset);
	}

	/** Unsigned 32-bit value at offset. */
	public static long readUnsignedInt(final ByteBlock block, final int offset) {
		return ((long) readUShort(block, offset) << 16) | readUShort(block, offset + 2);
	}

	/** The whole block as text, the reverse of encodeString; trailing NUL bytes are dropped. */
	public static String readString(final ByteBlock block) {
		int end = block.getLength();
		while (end > 0 && block.get(end - 1) == 0) {
			end--;
		}
		return new String(block.toByteArray(), 0, end, StandardCharsets.UTF_8);
	}

	/** Hands the value on unchanged: hidden strings are not decoded here. */
	public static String decode(final String value) {
		return value;
	}

	/** A host name: ASCII text up to the first NUL byte. */
	public static String readServerName(final ByteBlock block) {
		final byte[] bytes = block.toByteArray();
		int end = 0;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.US_ASCII).trim();
	}
}
