package qnext.external.services.sphoto.album.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import qnext.external.services.lib.image.ImageLoadException;

/**
 * A photo's thumbnail: the first draw has the photo decoded at the thumbnail's size in the
 * background, the next draws it scaled and centred in its box.
 */
public class SphotoCachedImageTest
{
	private final ImageLoader loader = new ImageLoader();

	@After
	public void tearDown()
	{
		loader.destroy();
	}

	@Test
	public void thumbnailIsDecodedAtItsSizeAndDrawnCentred() throws Exception
	{
		// 400x200: left half red, right half blue.
		BufferedImage photo = new BufferedImage(400, 200, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D pg = photo.createGraphics();
		pg.setColor(Color.RED);
		pg.fillRect(0, 0, 200, 200);
		pg.setColor(Color.BLUE);
		pg.fillRect(200, 0, 200, 200);
		pg.dispose();
		File file = File.createTempFile("sphoto-thumb", ".jpg");
		file.deleteOnExit();
		ImageIO.write(photo, "jpeg", file);

		CachedImage thumb = new CachedImage(loader.getDecoder().decode(file.getPath()));
		thumb.setLoader(loader);
		final CountDownLatch loaded = new CountDownLatch(1);
		thumb.setCallback(new CachedImage.LoadCallback()
		{
			public void onLoaded() { loaded.countDown(); }
			public void onError(ImageLoadException ex) { }
		});

		BufferedImage box = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = box.createGraphics();
		thumb.draw(g, 0, 0, 100, 100);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		assertEquals(100, thumb.getSize().getScale());

		thumb.draw(g, 0, 0, 100, 100);
		g.dispose();
		// 100x50 centred: rows 25 to 74 hold the photo, the rest of the box stays empty.
		Color left = new Color(box.getRGB(20, 50));
		Color right = new Color(box.getRGB(80, 50));
		assertTrue("left " + left, left.getRed() > 200 && left.getBlue() < 80);
		assertTrue("right " + right, right.getBlue() > 200 && right.getRed() < 80);
		assertEquals(0, box.getRGB(50, 10) & 0xFFFFFF);
		assertEquals(0, box.getRGB(50, 90) & 0xFFFFFF);
	}
}
