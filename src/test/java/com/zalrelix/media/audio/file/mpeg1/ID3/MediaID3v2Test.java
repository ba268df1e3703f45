package com.zalrelix.media.audio.file.mpeg1.ID3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MediaID3v2Test {

	@Test
	public void readsATitleFrameOfAnId3v23Tag() throws Exception {
		byte[] title = { ID3v2Frame.ENCODING_LATIN1, 'T', 'o', 'n', 'e' };
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 15 });
		file.write(new byte[] { 'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0 });
		file.write(title);
		file.write(new byte[] { (byte) 0xFF, (byte) 0xFB }); // first MPEG frame
		ByteArrayInputStream in = new ByteArrayInputStream(file.toByteArray());

		ID3v2Header header = new ID3v2Header(in);
		ID3v2Frame frame = new ID3v2Frame(header.getMajorVersion(), in);

		assertEquals(3, header.getMajorVersion());
		assertEquals(15, header.getTagSize());
		assertEquals("TIT2", frame.getId());
		assertEquals(15, frame.getSize());
		assertArrayEquals(title, frame.getData());
	}
}
