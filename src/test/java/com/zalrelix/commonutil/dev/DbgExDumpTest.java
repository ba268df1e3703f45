/*
 * Checks DbgEx's dump helpers: a byte range shown as a prefix, hex bytes and a text column, a
 * number in zero-padded hex, and a list.
 */
package com.zalrelix.commonutil.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DbgExDumpTest {
	@Test
	public void dumpsBytesAsHexAndText() {
		// Offset 1 skips 0x41, so the hex part is 42 FF 43 and the text part ends B.C, with the
		// non-printable 0xFF shown as a dot.
		final String dump = DbgEx.toString("Data:", new byte[] { 0x41, 0x42, (byte) 0xff, 0x43 }, 1, 10, 0, true);
		assertTrue(dump, dump.startsWith("Data:"));
		assertTrue(dump, dump.contains("\t42 FF 43 "));
		assertTrue(dump, dump.endsWith("B.C"));
		assertEquals("0x00FF", DbgEx.toStringHex(255, 4));
		assertTrue(DbgEx.toString("list:", Arrays.asList("x", "y"), 0).contains("y"));
	}
}
