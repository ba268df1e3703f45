/*
 * Exercises the image library end to end: JpegUtils encoding and decoding, ImageIoLoader opening a
 * file and cutting scaled regions from it, StreamWriter writing a region of an in-memory image,
 * and the pool of open loaders in ImageDecoder. The common input is a 400x200 picture, red on the
 * left half and blue on the right. Colour checks use a loose blue test because JPEG is lossy. A
 * loader moves to an error state when its file cannot be read. The pool test has a second thread
 * hold a loader's lock, to check that a read is not blocked by it.
 */
package qnext.external.services.lib.image.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.format.ImageFormat;
import qnext.external.services.lib.image.jpeg.JpegUtils;
import qnext.external.services.lib.image.writer.StreamWriter;
import qnext.external.services.lib.image.writer.WriteOptions;

public class ImageLibSvcTest {

	/** 400x200: left half red, right half blue. */
	private static BufferedImage twoColours() {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 200);
		g.setColor(Color.BLUE);
		g.fillRect(200, 0, 200, 200);
		g.dispose();
		return image;
	}

	/**
	 * The thresholds are loose, blue above 200 and red under 60, because JPEG compression shifts
	 * colours a little.
	 */
	private static boolean isBlue(int rgb) {
		Color c = new Color(rgb);
		return c.getBlue() > 200 && c.getRed() < 60;
	}

	/**
	 * Writes the picture as JPEG bytes to a temp file that is deleted when the JVM exits, for
	 * loaders that read by path.
	 */
	private static File writeJpeg(BufferedImage image) throws Exception {
		File file = File.createTempFile("svc7img", ".jpg");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(JpegUtils.toJpegBytes(image));
		out.close();
		return file;
	}

	@Test
	public void jpegEncodeAndDecodeKeepSizeAndColours() throws Exception {
		byte[] bytes = JpegUtils.toJpegBytes(twoColours());
		// FF D8 is the JPEG start-of-image marker, so the encoder output begins as a JPEG must.
		assertEquals(0xFF, bytes[0] & 0xFF);
		assertEquals(0xD8, bytes[1] & 0xFF);
		DecodedImage decoded = JpegUtils.decodeImage(bytes, 0, 0);
		BufferedImage image = decoded.getImage();
		assertEquals(400, image.getWidth());
		assertTrue(isBlue(image.getRGB(300, 100)));
		// Zero bytes of input decode to null rather than throwing.
		assertNull(JpegUtils.decodeImage(new byte[0], 0, 0));
		// JPEG has no alpha: an image with one is not encoded, as a non-image is not
		assertNull(JpegUtils.toJpegBytes(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)));
		// A String is not an image, so it also gives null.
		assertNull(JpegUtils.toJpegBytes("a.jpg"));
	}

	@Test
	public void loaderExtractsScaledRegionsAsJpeg() throws Exception {
		ImageIoLoader loader = new ImageIoLoader(writeJpeg(twoColours()).getPath());
		loader.ensureLoaded();
		assertEquals(400, loader.getWidth());
		assertEquals(200, loader.getHeight());
		assertEquals("JPEG", loader.getFormatName());
		// the right half (x 0.5 to 1 of the longer side, y 0 to 0.5), at a longer side of 200 pixels
		ImageId id = new ImageId();
		id.setRegion(new Rectangle2D.Double(0.5, 0, 0.5, 0.5));
		// Scale 200 is the length of the longer side in pixels, so 400 becomes 200, a factor of
		// 0.5. The region covers x 0.5 to 1 and y 0 to 0.5 of the longer side, that is pixels 200
		// to 400 by 0 to 200, so it comes out 100 by 100.
		id.setScale(200);
		DecodedImage[] regions = loader.extractRegions(new ImageId[] {id}, null, null);
		assertNotNull(regions);
		// Each extracted region holds JPEG bytes, which ImageIO reads back.
		BufferedImage region = ImageIO.read(new ByteArrayInputStream(regions[0].getBytes()));
		assertEquals(100, region.getWidth());
		assertEquals(100, region.getHeight());
		assertTrue(isBlue(region.getRGB(10, 50)));
	}

	@Test
	public void brokenSourceTurnsLoaderToError() throws Exception {
		// The file is empty, so opening it must fail.
		File file = File.createTempFile("svc7bad", ".jpg");
		file.deleteOnExit();
		ImageIoLoader loader = new ImageIoLoader(file.getPath());
		try {
			loader.ensureLoaded();
			assertTrue("an empty file opens", false);
		} catch (qnext.external.services.lib.image.ImageLoadException e) {
			// The load exception's message is the file's path.
			assertEquals(file.getPath(), e.getMessage());
		}
		// After a failed load, extractRegions gives null and the loader stays in the error state.
		assertNull(loader.extractRegions(new ImageId[] {new ImageId()}, null, null));
		assertEquals(LoadState.STATE_ERROR, loader.getState());
	}

	@Test
	public void streamWriterWritesRegionAsJpeg() throws Exception {
		WriteOptions options = new WriteOptions();
		// The region is x 200 to 400 and y 0 to 200, the blue half. At scale 200 it is written 100
		// pixels wide.
		options.setX(200);
		options.setWidth(200);
		options.setHeight(200);
		options.setScale(200);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new StreamWriter().write(twoColours(), options, out);
		BufferedImage region = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(100, region.getWidth());
		assertTrue(isBlue(region.getRGB(50, 50)));
		// With PNG as the format, the writer refuses with ImageWriterException; the format the
		// earlier write used was JPEG.
		options.setFormat(ImageFormat.PNG);
		try {
			new StreamWriter().write(twoColours(), options, out);
			assertTrue("PNG is refused", false);
		} catch (qnext.external.services.lib.image.writer.ImageWriterException e) {
		}
	}
	@Test
	public void anOversizedImageStaysRefused() throws Exception {
		File file = File.createTempFile("svc7wide", ".png");
		file.deleteOnExit();
		// A 100000 by 1 PNG: its long side is refused on load, and the loader's width stays 0.
		ImageIO.write(new BufferedImage(100000, 1, BufferedImage.TYPE_BYTE_GRAY), "png", file);
		ImageIoLoader loader = new ImageIoLoader(file.getPath());
		try {
			loader.ensureLoaded();
			assertTrue("a 100000 pixel side opens", false);
		} catch (qnext.external.services.lib.image.ImageLoadException e) {
		}
		assertEquals(0, loader.getWidth());
	}

	@Test
	public void aLoaderReadAfterDisposeOpensNoFile() throws Exception {
		ImageDecoder decoder = new ImageDecoder();
		File file = File.createTempFile("svc7open", ".png");
		file.deleteOnExit();
		ImageIO.write(twoColours(), "png", file);
		// The loader opened through the decoder is read after dispose, and it must not be loaded
		// again.
		AbstractImageLoader loader = decoder.openLoader(file.getPath());
		decoder.dispose();
		loader.getBitCount();
		assertTrue("the file is open again", false == loader.isLoaded());
	}

	@Test
	public void streamWriterReportsAWrittenImage() throws Exception {
		// write returns true for an image it has written.
		assertTrue(new StreamWriter().write(twoColours(), new WriteOptions(), new ByteArrayOutputStream()));
	}

	@Test
	public void streamWriterPassesOnAStreamThatFails() throws Exception {
		// Every byte write fails, so the IOException must reach the caller with its message
		// intact.
		OutputStream full = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("disk full");
			}
		};
		try {
			new StreamWriter().write(twoColours(), new WriteOptions(), full);
			assertTrue("a failed write reported as done", false);
		} catch (IOException e) {
			assertEquals("disk full", e.getMessage());
		}
	}

	@Test
	public void aLoaderInUseElsewhereDoesNotHoldUpAReadThatReleasesIt() throws Exception {
		ImageDecoder decoder = new ImageDecoder();
		// One more loader than the decoder keeps open, so opening the last one releases the first.
		final AbstractImageLoader[] loaders = new AbstractImageLoader[ImageDecoder.MAX_OPEN + 1];
		for (int i = 0; i < loaders.length; i++) {
			File file = File.createTempFile("svc7open", ".png");
			file.deleteOnExit();
			ImageIO.write(twoColours(), "png", file);
			loaders[i] = decoder.openLoader(file.getPath());
		}
		// the first was released as the last opened; reading it again releases the second, which
		// another thread is reading
		final java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Thread other = new Thread() {
			public void run() {
				// Holds the monitor of loaders[1] until done is counted down, as a thread reading
				// that loader would.
				synchronized (loaders[1]) {
					held.countDown();
					try {
						done.await();
					} catch (InterruptedException e) {
					}
				}
			}
		};
		other.start();
		// Waits until the lock is held before the read starts.
		held.await();
		final ImageId id = new ImageId();
		id.setRegion(new Rectangle2D.Double(0, 0, 0.5, 0.5));
		id.setScale(100);
		Thread read = new Thread() {
			public void run() {
				loaders[0].extractRegions(new ImageId[] {id}, null, null);
			}
		};
		read.start();
		// The read gets five seconds to finish; if it is still alive after that, it waited on the
		// held lock.
		read.join(5000);
		boolean blocked = read.isAlive();
		// The other thread is released before the assertion, so it does not stay blocked if the
		// test fails.
		done.countDown();
		assertTrue("the read waited for the other thread", false == blocked);
	}
}
