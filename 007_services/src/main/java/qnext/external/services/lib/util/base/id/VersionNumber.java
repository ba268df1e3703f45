package qnext.external.services.lib.util.base.id;

import java.io.DataOutputStream;
import java.io.IOException;

import qnext.external.services.lib.io.stream.DataReader;

/**
 * A number of a given bit width, and the stream forms of numbers. The full form takes the bytes of
 * the format: 1 for up to 8 bits, 2 for up to 16, 4 for up to 32, else 8. The compact form is a
 * zigzag varint: 7 bits a byte, low bits first, the high bit telling that more bytes follow, so
 * small values of either sign take one byte.
 */
public class VersionNumber implements java.io.Serializable {
	protected long value;

	public static class VersionFormat extends IdType.IdFormat {
		public VersionFormat(int bits) {
			super(bits);
		}
	}

	protected VersionNumber() {
	}

	protected VersionNumber(long value) {
		this.value = value;
	}

	/**
	 * A value that must fit the given number of bits.
	 */
	public VersionNumber(long value, int bits) {
		if (value < 0 || value > new VersionFormat(bits).getMaximum()) {
			throw new IllegalArgumentException("Value " + value + " does not fit " + bits + " bits");
		}
		this.value = value;
	}

	public long longValue() {
		return value;
	}

	public int intValue() {
		return (int) value;
	}

	public String toString() {
		return Long.toString(value);
	}

	/**
	 * Writes value in the compact form, or in the full form of format.
	 */
	public static void writeLong(DataOutputStream out, long value, boolean compact, IdType.IdFormat format) throws IOException {
		if (compact) {
			long rest = (value << 1) ^ (value >> 63);
			while ((rest & ~0x7FL) != 0) {
				out.writeByte((int) ((rest & 0x7F) | 0x80));
				rest >>>= 7;
			}
			out.writeByte((int) rest);
		} else if (format.getBits() <= 8) {
			out.writeByte((int) value);
		} else if (format.getBits() <= 16) {
			out.writeShort((int) value);
		} else if (format.getBits() <= 32) {
			out.writeInt((int) value);
		} else {
			out.writeLong(value);
		}
	}

	/**
	 * Reads a value that writeLong wrote with the same compact flag and format.
	 */
	public static long readLong(DataReader in, boolean compact, IdType.IdFormat format) throws IOException {
		if (compact) {
			long rest = 0;
			int shift = 0;
			int b;
			do {
				if (shift > 63) {
					throw new IOException("Compact number too long");
				}
				b = in.readUnsignedByte();
				rest |= ((long) (b & 0x7F)) << shift;
				shift += 7;
			} while ((b & 0x80) != 0);
			return (rest >>> 1) ^ -(rest & 1);
		} else if (format.getBits() <= 8) {
			return in.readByte();
		} else if (format.getBits() <= 16) {
			return in.readShort();
		} else if (format.getBits() <= 32) {
			return in.readInt();
		}
		return in.readLong();
	}
}
