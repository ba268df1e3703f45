/*
 * Writes bytes and text to a temp file with FileIOUtil and reads them back as a string, checking
 * how a leading UTF-8 byte-order mark is handled.
 */
package com.zalrelix.commonutil.io.file;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FileIOUtilTextTest {
	@Test
	public void readsTextSkippingTheUtf8Mark() throws Exception {
		final File file = File.createTempFile("cutext", ".txt");
		try {
			FileIOUtil.writeFileFull(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xC3, (byte) 0xA9 }, file);
			// ISO-8859-1 is requested, yet after the mark the bytes C3 A9 come back as one é, not
			// two characters. So the mark is skipped and the rest is decoded as UTF-8.
			assertEquals("a\u00e9", FileIOUtil.readFileFullStr(file, "ISO-8859-1"));
			FileIOUtil.writeFileFullStr("caf\u00e9", file, false, "ISO-8859-1");
			assertEquals("caf\u00e9", FileIOUtil.readFileFullStr(file, "ISO-8859-1"));
		} finally {
			// Deletes the file even when an assertion fails.
			file.delete();
		}
	}
}
