/*
 * Checks how MimeType maps a file name's extension to a type. Known extensions give their base
 * type. An unknown extension returns the supplied fallback when one is given, and otherwise throws
 * MimeTypeParseException.
 */
package com.zalrelix.commonutil.data.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.datatransfer.MimeTypeParseException;

import org.junit.Test;

public class MimeTypeFileNameTest {
	@Test
	public void typeFromTheFileExtension() throws Exception {
		assertEquals("image/png", MimeType.getFromFileName("photo.png").getBaseType());
		assertEquals("text/plain", MimeType.getFromFileName("notes.txt").getBaseType());
		// assertSame shows that the fallback object itself comes back for the unknown extension,
		// not an equal copy.
		assertSame(MimeType.MT_TEXT_APP_STREAM, MimeType.getFromFileName("data.zzqq", MimeType.MT_TEXT_APP_STREAM));
	}

	@Test(expected = MimeTypeParseException.class)
	public void unknownExtensionIsAParseError() throws Exception {
		MimeType.getFromFileName("data.zzqq");
	}
}
