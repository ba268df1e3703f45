/*
 * Computes SHA-1 digests as raw bytes or uppercase hex, hashing text as its UTF-8 bytes.
 */
package com.zalrelix.eim.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Util
{
	public static final byte[] sha1(byte[] data)
	{
		MessageDigest messageDigest = null;
		try
		{
			messageDigest = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Never
			throw new IllegalStateException(e);
		}
		
		messageDigest.update(data);
		
		return messageDigest.digest();
	}
	
	public static final String sha1Hex(byte[] data)
	{
		// One-argument toHex writes two uppercase digits per byte, giving 40 characters.
		return EIMStringUtil.toHex(sha1(data));
	}
	
	public static final String sha1HexOfText(String text)
	{
		return sha1Hex(EIMStringUtil.getUtf8Bytes(text));
	}
	
	private Sha1Util()
	{
		// Nothing to do
	}
}
