/*
 * Scales an 800x400 image, red on the left and blue on the right, with ImageScaleCropUtil under
 * minimum and maximum bounds. Each test checks the output size and which colour lands at chosen
 * pixels. Crop fills the maximum by cutting the sides. Fill keeps the whole image and pads with
 * the green background. An image already within range comes back as the same object.
 */
package com.zalrelix.commonutil.media.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageScaleCropUtilTest {
	/** 800x400, left half red, right half blue. */
	private static BufferedImage halves() {
		final BufferedImage image = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
		final Graphics2D gfx = image.createGraphics();
		gfx.setColor(Color.RED);
		gfx.fillRect(0, 0, 400, 400);
		gfx.setColor(Color.BLUE);
		gfx.fillRect(400, 0, 400, 400);
		gfx.dispose();
		return image;
	}

	private static ImageParamScale param(int min, int max, ImageParamScale.Method method) {
		// Width and height share each bound. Nearest-neighbour sampling keeps pixel colours exact.
		// The green background is a colour that only padding can produce.
		return new ImageParamScale(min, min, max, max, ImageParamScale.Interpolation.NearestNeighbor, false, Color.GREEN, method);
	}

	private static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void cropKeepsTheCentreAtTheMaximumSize() {
		// Crop: scaling by 0.5 gives 400x200, and the middle 200 columns, 100 to 299, are kept.
		// The red and blue border then falls at x=100, so x=50 is red and x=150 is blue.
		final BufferedImage out = ImageScaleCropUtil.scaleCropSingle(halves(), param(10, 200, ImageParamScale.Method.Crop));
		assertEquals(200, out.getWidth());
		assertEquals(200, out.getHeight());
		assertEquals(0xff0000, rgb(out, 50, 100));
		assertEquals(0x0000ff, rgb(out, 150, 100));
	}

	@Test
	public void fillKeepsTheWholeImage() {
		// Fill: 200/800 = 0.25 scales to 200x100 with the border at x=100, so x=10 is red and
		// x=190 is blue.
		final BufferedImage out = ImageScaleCropUtil.scaleCropSingle(halves(), param(10, 200, ImageParamScale.Method.Fill));
		assertEquals(200, out.getWidth());
		assertEquals(100, out.getHeight());
		assertEquals(0xff0000, rgb(out, 10, 50));
		assertEquals(0x0000ff, rgb(out, 190, 50));
	}

	@Test
	public void fillCentresTheImageOnALargerMinimum() {
		// Minimum 200 forces a height of 200. The 200x100 image is centred, leaving green bands in
		// rows 0 to 49 and 150 to 199, with red at row 100.
		final BufferedImage out = ImageScaleCropUtil.scaleCropSingle(halves(), param(200, 200, ImageParamScale.Method.Fill));
		assertEquals(200, out.getHeight());
		assertEquals(0x00ff00, rgb(out, 100, 20));
		assertEquals(0xff0000, rgb(out, 10, 100));
		assertEquals(0x00ff00, rgb(out, 100, 180));
	}

	@Test
	public void imageInRangeIsReturnedAsItIs() {
		final BufferedImage in = halves();
		// 800x400 lies within 10 to 1000 on both axes, so no scaling happens and assertSame holds.
		assertSame(in, ImageScaleCropUtil.scaleCropSingle(in, param(10, 1000, ImageParamScale.Method.Crop)));
	}
}
