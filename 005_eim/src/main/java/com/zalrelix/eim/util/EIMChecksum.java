/*
 * Computes a checksum of a byte array with one of five algorithms chosen by an int constant, and
 * wraps the result as an immutable string value. createFromData picks the algorithm, turns the
 * digest or number into text and passes it to the constructor. Equality and hash code then depend
 * only on that text. calculateRJW and calculateHash return plain numbers and can also be called on
 * their own.
 */
package com.zalrelix.eim.util;

import com.zalrelix.commonutil.codec.base.Base64;
import com.zalrelix.commonutil.security.CryptUtil;
import com.zalrelix.eim.dev.EIMLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksum Calculator, used for checking integrity of data blocks.
 */
public class EIMChecksum {

	public static final int ALGORITHM_UNKNOWN = 0;

	public static final int ALGORITHM_MD5 = 1;

	public static final int ALGORITHM_SHA1_BASE64 = 2;

	public static final int ALGORITHM_HASH = 3;

	public static final int ALGORITHM_RJW = 4;

	public static final int ALGORITHM_SHA1_BASE16 = 5;

	public static final int ALGORITHM_DEFAULT = ALGORITHM_MD5;

	/**
	 * Null data throws NullPointerException. ALGORITHM_UNKNOWN and any unlisted value throw
	 * IllegalArgumentException. ALGORITHM_DEFAULT takes the MD5 branch.
	 */
	public static EIMChecksum createFromData(final byte[] data, int algorithm) {
		if (null == data)
			throw new NullPointerException("data");

		final String checksum;
		switch (algorithm) {
		case ALGORITHM_MD5:
			checksum = new String(CryptUtil.encryptMD5(data));
			break;

		case ALGORITHM_SHA1_BASE64:
			final Base64 base64 = Base64.getInstance(1);
			byte[] hash = CryptUtil.encryptSHA1(data);
			checksum = base64.encodeToString(hash, false);
			break;

		case ALGORITHM_HASH:
			int intHashCode = 0;

			try {
				// Latin-1 maps every byte to exactly one char, so the hash does not depend on the
				// platform default charset.
				intHashCode = new String(data, "ISO-8859-1").hashCode();
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}

			checksum = String.valueOf(intHashCode);
			break;

		case ALGORITHM_RJW:
			// The long result is written in decimal, so data {0x41} gives the text "65".
			checksum = String.valueOf(calculateRJW(data));
			break;

		case ALGORITHM_SHA1_BASE16:
			checksum = EIMStringUtil.toHex(CryptUtil.encryptSHA1(data), false);
			break;

		default:
			throw new IllegalArgumentException(
					"Cannnot create checksum with algorithm " + algorithm);
		}

		return new EIMChecksum(checksum);
	}

	public EIMChecksum(String checksum) {
		if (null == checksum)
			throw new NullPointerException("checksum");
		this.checksum = checksum;
	}

	/**
	 * @return Returns the checksum.
	 */
	public String getChecksum() {
		return checksum;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (false == obj instanceof EIMChecksum)
			return false;
		EIMChecksum other = (EIMChecksum) obj;
		// Only the text is compared, so checksums made by different algorithms are equal whenever
		// their strings match.
		return checksum.equals(other.checksum);
	}

	@Override
	public int hashCode() {
		return checksum.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return checksum;
	}

	/**
	 * Each byte is added after shifting the hash left four bits. Whenever bits 28-31 are set, they
	 * are XORed back in shifted right by 23 and then cleared. Example: {0x41, 0x42} gives 0x41,
	 * then 0x410 + 0x42 = 0x452 = 1106.
	 */
	public static final long calculateRJW(final byte[] data) {
		long hash = 0;
		for (int i = 0; i < data.length; i++) {
			hash = (hash << 4) + (data[i] & 0xFF);
			final long x = hash & 0xF0000000L;
			if (x != 0) {
				hash ^= (x >> 23);
			}
			hash &= ~x;
		}
		return hash;
	}

	/**
	 * @return The first four bytes of the MD5 digest over data and feature,
	 *         little-endian; 0 if MD5 is not available
	 */
	public static final long calculateHash(final byte[] data,
			final String feature) {
		long hashCode = 0;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data, 0, data.length);
			// The feature text is hashed after the data, followed by a NUL byte.
			md5.update((feature + '\0').getBytes("US-ASCII"));
			byte[] md5Bytes = md5.digest();
			// The fourth byte is masked as a long so that the shift by 24 cannot make the result
			// negative, which keeps it between 0 and 0xFFFFFFFF.
			hashCode = (0x000000FF & md5Bytes[0])
					+ ((0x000000FF & md5Bytes[1]) << 8)
					+ ((0x000000FF & md5Bytes[2]) << 16)
					+ ((0x000000FFL & md5Bytes[3]) << 24);
		} catch (NoSuchAlgorithmException e) {
			EIMLogger.getInstance().traceErrError(EIMLogger.LogModule.PICT, e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		return hashCode;
	}

	private final String checksum;
}
