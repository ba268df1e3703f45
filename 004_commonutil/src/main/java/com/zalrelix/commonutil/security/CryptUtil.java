package com.zalrelix.commonutil.security;

import com.zalrelix.commonutil.dev.CommonUtilLog;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The function for most common cryptographic algorithms.
 * <p>
 * 
 */
public final class CryptUtil {

	// Hash functions//////////////////////////////////////

	/**
	 * Calculates MD5 hash sum of given byte buffer
	 * 
	 * @param buffer
	 *            data to perform MD5 hash sum on
	 * @return MD5 hash sum or <code>null</code> if error occurs. It may be safely stored by given
	 *         string, see {@link StringCodecUtil#toBase16(byte[])}
	 * @throws NullPointerException
	 *             if buffer is <code>null</code>
	 * @see #encryptMD5(byte[])
	 * @see StringCodecUtil#toBase16(byte[])
	 */
	public static byte[] encryptMD5(final String buffer) {
		if (null == buffer) {
			throw new NullPointerException("buffer");
		}
		try {
			return encryptMD5(buffer.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			CommonUtilLog.getLogger().traceWarn("Security", "UTF-8 charset not available", e);
			return null;
		}
	}

	/**
	 * Calculates MD5 hash sum on given byte buffer
	 * 
	 * @param buffer
	 *            data to perform MD5 hash sum on
	 * @return MD5 hash sum or <code>null</code> if error occurs. It may be safely stored by given
	 *         string, see {@link StringCodecUtil#toBase16(byte[])}
	 * @throws NullPointerException
	 *             if buffer is <code>null</code>
	 * @see StringCodecUtil#toBase16(byte[])
	 */
	public static byte[] encryptMD5(final byte[] buffer) {
		if (null == buffer) {
			throw new NullPointerException("buffer");
		} else {
			try {
				return MessageDigest.getInstance("MD5").digest(buffer);
			} catch (NoSuchAlgorithmException e) {
				CommonUtilLog.getLogger().traceWarn("Security", "wrong number format", e);
			}
			return null;
		}
	}

	/**
	 * Calculates SHA-1 hash sum of given byte buffer
	 * 
	 * @param buffer
	 *            data to perform SHA-1 hash sum on
	 * @return SHA-1 hash sum or <code>null</code> if error occurs. It may be safely stored by given
	 *         string, see {@link StringCodecUtil#toBase16(byte[])}
	 * @throws NullPointerException
	 *             if buffer is <code>null</code>
	 * @see #encryptSHA1(byte[])
	 * @see StringCodecUtil#toBase16(byte[])
	 */
	public static byte[] encryptSHA1(final String buffer) {
		if (null == buffer) {
			throw new NullPointerException("buffer");
		}
		try {
			return encryptSHA1(buffer.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			CommonUtilLog.getLogger().traceWarn("Security", "UTF-8 charset not available", e);
			return null;
		}
	}

	/**
	 * Calculates SHA-1 hash sum on given byte buffer
	 * 
	 * @param buffer
	 *            data to perform SHA-1 hash sum on
	 * @return SHA-1 hash sum or <code>null</code> if error occurs. It may be safely stored by given
	 *         string, see {@link StringCodecUtil#toBase16(byte[])}
	 * @throws NullPointerException
	 *             if buffer is <code>null</code>
	 * @see StringCodecUtil#toBase16(byte[])
	 */
	public static byte[] encryptSHA1(final byte[] buffer) {
		if (null == buffer) {
			throw new NullPointerException("buffer");
		} else {
			try {
				return MessageDigest.getInstance("SHA-1").digest(buffer);
			} catch (NoSuchAlgorithmException e) {
				CommonUtilLog.getLogger().traceWarn("Security", "wrong number format", e);
			}
			return null;
		}
	}

	// OLD UNIX/////////////////////////////////

	/**
	 * Magic chars for MD5 crypt
	 * 
	 */
	private static final String MAGIC = "$1$";

	/**
	 * Magic bytes for MD5 crypt
	 * 
	 */
	private static final byte[] MAGIC_BYTES;

	// static constructor/////////////////////////////////////////////////
	static {
		try {
			MAGIC_BYTES = MAGIC.getBytes("UTF-8");
			ALPHABET_BYTES =
					"./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
							.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 charset not available", e);
		}
	}

	/**
	 * The alpha-numeric alphabet for salt/key
	 * 
	 */
	private static final byte[] ALPHABET_BYTES;

	private static void to64(StringBuffer buffer, int v, int numOfChars) {
		while (--numOfChars >= 0) {
			buffer.append((char) ALPHABET_BYTES[v & 0x3f]);
			v >>= 6;
		}
	}

	/**
	 * Calculates password hash for Unix systems
	 * 
	 * @param strPassword
	 *            password to calculate hash sum
	 * @param strSalt
	 *            salt to calculate hash
	 * @return calculated hash value as string or <code>null</code> if operation failed
	 */
	public static String encryptMD5Unix(final String strPassword, final String strSalt) {
		if (null == strPassword) {
			throw new NullPointerException("strPassword");
		}
		if (null == strSalt) {
			throw new NullPointerException("strSalt");
		}
		try {
			return encryptMD5Unix(strPassword.getBytes("UTF-8"), strSalt.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			CommonUtilLog.getLogger().traceWarn("Security", "UTF-8 charset not available", e);
			return null;
		}
	}

	/**
	 * Calculates password hash for Unix systems
	 * 
	 * @param password
	 *            password to calculate hash sum
	 * @param salt
	 *            salt to calculate hash
	 * @return calculated hash value or <code>null</code> if operation failed
	 */
	public static String encryptMD5Unix(final byte[] password, final byte[] salt) {
		if (null == password) {
			throw new NullPointerException("buffer");
		}
		if (null == salt) {
			throw new NullPointerException("salt");
		}
		try {
			// Compute alternate MD5 sum.
			//
			MessageDigest ctx = MessageDigest.getInstance("MD5");

			// 1st step.
			ctx.update(password); // The plaintext password
			ctx.update(MAGIC_BYTES); // The MD5 magic identifier
			ctx.update(salt); // The salt

			// 2nd step.
			MessageDigest alternateCtx = MessageDigest.getInstance("MD5");
			alternateCtx.update(password);
			alternateCtx.update(salt);
			alternateCtx.update(password);

			byte[] finalState = alternateCtx.digest();

			// 3rd step.
			for (int i = password.length; i > 0; i -= 16) {
				ctx.update(finalState, 0, i > 16 ? 16 : i);
			}

			// 4th step.
			byte[] zero = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			for (int i = password.length; i != 0; i >>>= 1) {
				if ((i & 1) == 1) {
					ctx.update(zero, 0, 1);
				} else {
					ctx.update(password, 0, 1);
				}
			}

			// building/////
			final StringBuffer result = new StringBuffer();
			// 5th step - start with basic result.
			result.append(MAGIC);
			result.append(new String(salt));
			result.append('$');

			finalState = ctx.digest();

			// final 1000 rounds.
			for (int j = 0; j < 1000; ++j) {
				ctx = MessageDigest.getInstance("MD5");

				if ((j & 1) != 0) {
					ctx.update(password);
				} else {
					ctx.update(finalState);
				}
				if (j % 3 != 0) {
					ctx.update(salt);
				}
				if (j % 7 != 0) {
					ctx.update(password);
				}
				if ((j & 1) != 0) {
					ctx.update(finalState);
				} else {
					ctx.update(password);
				}
				finalState = ctx.digest();

			}

			// Final computation of the final state.
			int l = ((finalState[0] & 0x7f) | (finalState[0] & 0x80));
			int k = ((finalState[1] & 0x7f) | (finalState[1] & 0x80));
			int j = ((finalState[2] & 0x7f) | (finalState[2] & 0x80));
			int i = ((finalState[3] & 0x7f) | (finalState[3] & 0x80));
			int h = ((finalState[4] & 0x7f) | (finalState[4] & 0x80));
			int g = ((finalState[5] & 0x7f) | (finalState[5] & 0x80));
			int f = ((finalState[6] & 0x7f) | (finalState[6] & 0x80));
			int e = ((finalState[7] & 0x7f) | (finalState[7] & 0x80));
			int d = ((finalState[8] & 0x7f) | (finalState[8] & 0x80));
			int c = ((finalState[9] & 0x7f) | (finalState[9] & 0x80));
			int b = ((finalState[10] & 0x7f) | (finalState[10] & 0x80));
			int a = ((finalState[11] & 0x7f) | (finalState[11] & 0x80));
			int a2 = ((finalState[12] & 0x7f) | (finalState[12] & 0x80));
			int b2 = ((finalState[13] & 0x7f) | (finalState[13] & 0x80));
			int c2 = ((finalState[14] & 0x7f) | (finalState[14] & 0x80));
			int d2 = ((finalState[15] & 0x7f) | (finalState[15] & 0x80));

			to64(result, (l << 16) | (f << 8) | a2, 4);
			to64(result, (k << 16) | (e << 8) | b2, 4);
			to64(result, (j << 16) | (d << 8) | c2, 4);
			to64(result, (i << 16) | (c << 8) | d2, 4);
			to64(result, (h << 16) | (b << 8) | g, 4);
			to64(result, a, 2);

			return result.toString();
		} catch (NoSuchAlgorithmException ex) {
			return null;
		}
	}

	/**
	 * Calculates MD5 hash sum And represents it in base-16 (hexadecimal) format. An unsalted MD5
	 * is no way to store a password: it is soon reversed.
	 * 
	 * @param plainPass
	 *            text to calculate MD5 hash
	 * @return represented hash sum
	 * @throws NullPointerException
	 *             if the text is <code>null</code>
	 * @see StringCodecUtil#toBase16(byte[])
	 */
	public static final String encryptMD5Base16(final String plainPass) {
		if (plainPass == null) {
			throw new NullPointerException("plainPass");
		}
		return StringCodecUtil.toBase16(encryptMD5(plainPass));
	}
}
