/*
 * Checks that CryptUtil.encryptMD5Base16 returns a string's MD5 digest as 32 lowercase hexadecimal
 * characters.
 */
package com.zalrelix.commonutil.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptUtilDigestTest {
	@Test
	public void md5InHexadecimal() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptUtil.encryptMD5Base16("abc"));
	}
}
