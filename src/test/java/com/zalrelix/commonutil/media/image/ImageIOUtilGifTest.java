package com.zalrelix.commonutil.media.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.junit.Test;

public class ImageIOUtilGifTest {
	@Test
	public void writesAndReadsBackAGif() throws Exception {
		final BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		final Graphics2D gfx = image.createGraphics();
		gfx.setColor(Color.RED);
		gfx.fillRect(0, 0, 40, 20);
		gfx.dispose();

		final byte[] gif = ImageIOUtil.writeToByte(image, new ImageParamWrite(ImageFormat.GIF)).getData();
		final ImageMultiFrame read = ImageIOUtil.readMultiple(gif, new ImageParamRead(40, 20, true));
		assertEquals(1, read.getCountFrame());
		assertEquals(40, read.getWidth());
		assertEquals(0xff0000, read.getFrame(0).getImage().getRGB(20, 10) & 0xffffff);
	}

	@Test
	public void brokenGifIsAnIOException() throws Exception {
		try {
			ImageIOUtil.readSingle("GIF89a\u0010\u0000\u0010\u0000garbage".getBytes("ISO-8859-1"), new ImageParamRead(16, 16, true));
			fail();
		} catch (IOException expected) {
		}
	}
}
