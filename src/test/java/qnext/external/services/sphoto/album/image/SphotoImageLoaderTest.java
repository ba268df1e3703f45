/*
 * Tests the background loader that fills a Photo's properties. Each test builds a photo from a
 * file path, registers a listener through waitFor, and waits up to ten seconds for the loader to
 * report. A readable JPEG ends in STATE_LOADED with width, height and encoding set. A missing file
 * ends in STATE_FAILED but still calls the listener. The shared loader is destroyed after each
 * test, and the last test also destroys it mid-test to check that a larger draw of a thumbnail
 * afterwards throws nothing.
 */
package qnext.external.services.sphoto.album.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import qnext.external.services.common.data.Properties;
import qnext.external.services.common.data.interf.PropertyListener;
import qnext.external.services.lib.image.ImageLoadException;

/**
 * Reading the size and format of a photo added to a shared album, in the background.
 */
public class SphotoImageLoaderTest
{
	private final ImageLoader loader = new ImageLoader();

	@After
	public void tearDown()
	{
		loader.destroy();
	}

	/**
	 * The latch counts down once, so the first property change of either outcome, success or
	 * failure, releases the waiting test. Any later changes leave it at zero.
	 */
	private static CountDownLatch waitFor(Photo photo, ImageLoader loader)
	{
		final CountDownLatch done = new CountDownLatch(1);
		photo.addListener(loader, new PropertyListener()
		{
			public void onChanged(Properties properties)
			{
				done.countDown();
			}
		});
		return done;
	}

	@Test
	public void jpegFileGivesItsSizeAndFormat() throws Exception
	{
		File file = File.createTempFile("sphoto", ".jpg");
		file.deleteOnExit();
		// The 64x48 size is what the width and height properties and the "64x48" description are
		// checked against.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR), "jpeg", file);
		Photo photo = new Photo("a.jpg", file.getPath());

		assertTrue(waitFor(photo, loader).await(10, TimeUnit.SECONDS));

		assertEquals(Photo.STATE_LOADED, photo.getState());
		assertEquals(64, photo.getInt("Width [Pixels]", -1));
		assertEquals(48, photo.getInt("Height [Pixels]", -1));
		assertEquals("JPEG", photo.getString("Encoding"));
		// Once the photo is loaded, describe returns width x height rather than the text passed
		// in.
		assertEquals("64x48", photo.describe("loading"));
	}

	@Test
	public void missingFileFailsAndStillTellsTheListener() throws Exception
	{
		// The path sits in a directory that does not exist, so reading it fails.
		Photo photo = new Photo("gone.jpg", new File("no-such-dir", "gone.jpg").getPath());

		assertTrue(waitFor(photo, loader).await(10, TimeUnit.SECONDS));

		assertEquals(Photo.STATE_FAILED, photo.getState());
	}

	@Test
	public void thumbnailDrawnLargerAfterTheLoaderIsDestroyedDoesNotFail() throws Exception
	{
		File file = File.createTempFile("sphoto", ".jpg");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_3BYTE_BGR), "jpeg", file);
		CachedImage thumb = new CachedImage(loader.getDecoder().decode(file.getPath()));
		thumb.setLoader(loader);
		final CountDownLatch loaded = new CountDownLatch(1);
		thumb.setCallback(new CachedImage.LoadCallback()
		{
			public void onLoaded() { loaded.countDown(); }
			public void onError(ImageLoadException ex) { }
		});
		Graphics2D g = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).createGraphics();
		// The first draw, at 50x50, starts the decode, and the latch waits for it to finish.
		thumb.draw(g, 0, 0, 50, 50);
		assertTrue(loaded.await(10, TimeUnit.SECONDS));

		// The loader is destroyed before the 200x200 draw that would need a larger decode.
		loader.destroy();
		// the view is closed after its album: a larger size is not loaded any more
		thumb.draw(g, 0, 0, 200, 200);
		g.dispose();
	}
}
