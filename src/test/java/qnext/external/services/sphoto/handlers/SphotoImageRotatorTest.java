package qnext.external.services.sphoto.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Rotating a shared photo before the web server sends it.
 */
public class SphotoImageRotatorTest
{
	@Test
	public void quarterTurnSwapsTheSidesAndMovesTheLeftEdgeToTheTop() throws Exception
	{
		// 80x40: left half red, right half blue.
		BufferedImage source = new BufferedImage(80, 40, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = source.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 40);
		g.setColor(Color.BLUE);
		g.fillRect(40, 0, 40, 40);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(source, "jpeg", jpeg);

		byte[] rotated = ImageRotator.rotate(jpeg.toByteArray(), 90);

		BufferedImage result = ImageIO.read(new ByteArrayInputStream(rotated));
		assertEquals(40, result.getWidth());
		assertEquals(80, result.getHeight());
		// Clockwise: the red left half ends on top, the blue right half below.
		Color top = new Color(result.getRGB(20, 10));
		Color bottom = new Color(result.getRGB(20, 70));
		assertTrue("top " + top, top.getRed() > 200 && top.getBlue() < 60);
		assertTrue("bottom " + bottom, bottom.getBlue() > 200 && bottom.getRed() < 60);
	}
}
