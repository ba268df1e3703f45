package com.zalrelix.eim.util.exception;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian numbers and strings of the ICQ meta protocol. A string is a 16-bit length
 * that counts a closing NUL byte, the UTF-8 bytes, then the NUL.
 */
public final class StreamCodec {

	private StreamCodec() {
	}

	/** Four bytes, low byte first, of the low 32 bits of value. */
	public static byte[] encodeUInt(final long value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] encodeUShort(final int value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/** Unsigned 32-bit little-endian value at offset. */
	public static long readLong(final ByteBlock block, final int offset) {
		return (block.get(offset) & 0xffL) | ((block.get(offset + 1) & 0xffL) << 8)
			| ((block.get(offset + 2) & 0xffL) << 16) | ((block.get(offset + 3) & 0xffL) << 24);
	}

	public static void writeLong(final OutputStream out, final long value) throws IOException {
		out.write(encodeUInt(value));
	}

	public static void writeShort(final OutputStream out, final int value) throws IOException {
		out.write(encodeUShort(value));
	}

	public static int readShort(final InputStream in) throws IOException {
		final int low = in.read();
		final int high = in.read();
		if (high < 0) {
			throw new EOFException("short cut off");
		}
		return low | (high << 8);
	}

	/** A null string is written as the empty one. */
	public static void writeString(final OutputStream out, final String value) throws IOException {
		final byte[] bytes = (null == value ? "" : value).getBytes(StandardCharsets.UTF_8);
		writeShort(out, bytes.length + 1);
		out.write(bytes);
		out.write(0);
	}

	public static String readString(final InputStream in) throws IOException {
		final int length = readShort(in);
		final byte[] bytes = new byte[length];
		int done = 0;
		while (done < length) {
			final int read = in.read(bytes, done, length - done);
			if (read < 0) {
				throw new EOFException("string cut off after " + done + " of " + length + " bytes");
			}
			done += read;
		}
		int end = length;
		while (end > 0 && bytes[end - 1] == 0) {
			end--;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}
}
