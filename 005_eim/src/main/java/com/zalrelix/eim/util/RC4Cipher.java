/*
 * Implements the RC4 stream cipher. The constructor derives a 256-byte permutation from the key,
 * and crypt XORs its input with the following keystream bytes. Because i and j persist between
 * calls, data split over several calls comes out the same as in one call. Decrypting needs a fresh
 * instance built from the same key.
 */
package com.zalrelix.eim.util;

public class RC4Cipher {
	private byte[] sbox = new byte[256];
	private int i = 0, j = 0;

	public RC4Cipher(String skey) {
		// Uses the platform default charset.
		this(skey.getBytes());
	}

	public RC4Cipher(byte[] skey) {

		if (skey == null) {
			throw new NullPointerException("key");
		}

		// Accepts keys of 1 to 2048 bytes.
		if ((skey.length <= 0) || (skey.length > 2048)) {
			throw new IllegalArgumentException("key length");
		}

		int nextSkey = 0;
		for (int k = 0; k < 256; k++) {
			sbox[k] = (byte) k;
		}
		i = 0;
		j = 0;

		// Key scheduling with local indexes, the stream state stays at 0/0
		int keyJ = 0;
		for (int k = 0; k < 256; k++) {
			keyJ = (keyJ + (skey[nextSkey] & 0xFF) + (sbox[k] & 0xFF)) & 0xFF;
			swap(sbox, k, keyJ);
			nextSkey = (nextSkey + 1) % skey.length;
		}
	}

	public byte[] crypt(String val) {
		if (val == null) {
			return null;
		}
		return crypt(val.getBytes());
	}

	public byte[] crypt(byte[] val) {

		if (val == null) {
			return null;
		}

		byte[] dbox = new byte[val.length];

		int k = 0;
		for (k = 0; k < val.length; k++) {
			i = (i + 1) & 0xff;
			j = ((j + (sbox[i] & 0xFF)) & 0xFF);

			swap(sbox, i, j);
			int t = ((sbox[i] & 0xFF) + (sbox[j] & 0xFF)) & 0xFF;
			dbox[k] = (byte) (val[k] ^ sbox[t]);
		}
		return dbox;
	}

	private static void swap(byte[] box, int m, int n) {
		byte tmp = box[m];
		box[m] = box[n];
		box[n] = tmp;
	}
}
