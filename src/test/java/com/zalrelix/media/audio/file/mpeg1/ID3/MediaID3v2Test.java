/*
 * Feeds hand-built ID3v2.3 bytes to the tag header and frame readers and checks what they decode.
 * In the first test the header reads from the stream first and the frame reader goes on from where
 * it stopped, taking the major version from the header. The other tests hand version 3 to the
 * frame reader directly. The cases are a plain text frame, zeroed status flags, and a
 * zlib-compressed frame whose stated decompressed size is wrong.
 */
package com.zalrelix.media.audio.file.mpeg1.ID3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;

public class MediaID3v2Test {

	@Test
	public void readsATitleFrameOfAnId3v23Tag() throws Exception {
		byte[] title = { ID3v2Frame.ENCODING_LATIN1, 'T', 'o', 'n', 'e' };
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Header: "ID3", version 3.0, no flags, then four size bytes giving 15.
		file.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 15 });
		// Frame header: id TIT2, size 5, two zero flag bytes; the 10-byte header plus 5 data bytes
		// make the tag's 15.
		file.write(new byte[] { 'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0 });
		file.write(title);
		file.write(new byte[] { (byte) 0xFF, (byte) 0xFB }); // first MPEG frame
		ByteArrayInputStream in = new ByteArrayInputStream(file.toByteArray());

		ID3v2Header header = new ID3v2Header(in);
		ID3v2Frame frame = new ID3v2Frame(header.getMajorVersion(), in);

		assertEquals(3, header.getMajorVersion());
		assertEquals(15, header.getTagSize());
		assertEquals("TIT2", frame.getId());
		// The frame size counts its 10-byte header with the data: 10 + 5 = 15.
		assertEquals(15, frame.getSize());
		assertArrayEquals(title, frame.getData());
	}

	@Test
	public void aFrameWithoutStatusFlagsIsNeitherReadOnlyNorDroppedOnTagAlter() throws Exception {
		byte[] file = { 'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, ID3v2Frame.ENCODING_LATIN1, 'T', 'o', 'n', 'e' };

		ID3v2Frame frame = new ID3v2Frame(3, new ByteArrayInputStream(file));

		assertFalse(frame.isReadOnly());
		assertTrue(frame.isTagAlterPreserved());
		assertTrue(frame.isFileAlterPreserved());
	}

	@Test
	public void readsACompressedFrameWhoseDecompressedSizeFieldIsWrong() throws Exception {
		byte[] title = { ID3v2Frame.ENCODING_LATIN1, 'T', 'o', 'n', 'e' };
		Deflater deflater = new Deflater();
		deflater.setInput(title);
		deflater.finish();
		byte[] compressed = new byte[64];
		int length = deflater.deflate(compressed);
		deflater.end();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The size covers the four-byte decompressed-size field plus the deflate output; 0x80 in
		// the second flag byte marks compression in version 2.3.
		file.write(new byte[] { 'T', 'I', 'T', '2', 0, 0, 0, (byte) (4 + length), 0, (byte) 0x80 });
		// This field claims far more than the five bytes the data inflates to, so the frame data
		// checked below must come from inflating the data rather than from this field.
		file.write(new byte[] { 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }); // decompressed size field
		file.write(compressed, 0, length);

		ID3v2Frame frame = new ID3v2Frame(3, new ByteArrayInputStream(file.toByteArray()));

		assertTrue(frame.isCompressed());
		assertArrayEquals(title, frame.getData());
	}
}
