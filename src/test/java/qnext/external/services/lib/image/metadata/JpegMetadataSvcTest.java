/*
 * Builds a small JPEG with JpegUtils and splices a hand-made EXIF APP1 segment in right after its
 * JFIF APP0 segment. JpegMetadataReader must then read the camera make, model and F-number from
 * it, and the same JPEG without the segment must yield null.
 */
package qnext.external.services.lib.image.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;

import qnext.external.services.lib.image.jpeg.JpegUtils;

public class JpegMetadataSvcTest {

	/** APP1 segment with EXIF (Intel order): Make "Acme", Model "X10", F-Number 28/10. */
	private static byte[] exifSegment() {
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		// A little-endian TIFF header: "II", the magic number 42 as two bytes, and the first IFD
		// at offset 8.
		int[] header = {'I', 'I', 42, 0, 8, 0, 0, 0};
		for (int b : header) tiff.write(b);
		int count = 3;
		// Out-of-line data follows the IFD. That is 8 header bytes, a 2-byte entry count, 3
		// entries of 12 bytes and a 4-byte next-IFD offset, so 8 + 2 + 36 + 4 = 50.
		int dataStart = 8 + 2 + 12 * count + 4;
		tiff.write(count); tiff.write(0);
		entry(tiff, 0x010F, 2, 5, dataStart);           // Make, 5 bytes at dataStart
		entry(tiff, 0x0110, 2, 4, 'X' | '1' << 8 | '0' << 16); // Model inline "X10\0"
		entry(tiff, 0x829D, 5, 1, dataStart + 5);       // F-Number rational
		for (int i = 0; i < 4; i++) tiff.write(0);      // no next IFD
		tiff.write('A'); tiff.write('c'); tiff.write('m'); tiff.write('e'); tiff.write(0);
		// The F-number rational 28/10 sits at offset 55 as two little-endian ints and reads as
		// "2.8".
		le(tiff, 28); le(tiff, 10);
		byte[] body = tiff.toByteArray();
		ByteArrayOutputStream seg = new ByteArrayOutputStream();
		// The segment length counts its own 2 bytes and the 6 bytes of "Exif\0\0" as well as the
		// TIFF body of 63 bytes, 71 in all.
		int length = 2 + 6 + body.length;
		seg.write(0xFF); seg.write(0xE1); seg.write(length >> 8); seg.write(length & 0xFF);
		seg.write('E'); seg.write('x'); seg.write('i'); seg.write('f'); seg.write(0); seg.write(0);
		seg.write(body, 0, body.length);
		return seg.toByteArray();
	}

	/**
	 * Writes one 12-byte IFD entry: tag and type as little-endian 16-bit values, then count and
	 * value as 32-bit ones.
	 */
	private static void entry(ByteArrayOutputStream out, int tag, int type, int count, int value) {
		out.write(tag & 0xFF); out.write(tag >> 8);
		out.write(type); out.write(0);
		le(out, count);
		le(out, value);
	}

	private static void le(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF); out.write((v >> 8) & 0xFF); out.write((v >> 16) & 0xFF); out.write((v >> 24) & 0xFF);
	}

	private static File jpeg(boolean withExif) throws Exception {
		byte[] jpeg = JpegUtils.toJpegBytes(new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR));
		// JFIF APP0 comes first; the EXIF segment goes right after it
		int app0End = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpeg, 0, app0End);
		if (withExif) {
			byte[] exif = exifSegment();
			out.write(exif, 0, exif.length);
		}
		out.write(jpeg, app0End, jpeg.length - app0End);
		File file = File.createTempFile("svc7meta", ".jpg");
		file.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
		return file;
	}

	@Test
	public void readsExifAfterJfifSegment() throws Exception {
		// The tags come back under their EXIF names, with the F-number as a decimal string.
		Map entries = new JpegMetadataReader().readMetadata(jpeg(true).getPath());
		assertEquals("Acme", entries.get("Make"));
		assertEquals("X10", entries.get("Model"));
		assertEquals("2.8", entries.get("F-Number"));
	}

	@Test
	public void jpegWithoutExifHasNoMetadata() throws Exception {
		assertNull(new JpegMetadataReader().readMetadata(jpeg(false).getPath()));
	}
}
