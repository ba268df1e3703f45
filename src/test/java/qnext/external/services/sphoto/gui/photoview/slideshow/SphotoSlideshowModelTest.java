/*
 * Tests SlideshowModel in two ways. With plain strings and no window or panel, it checks
 * wrap-around stepping and that an unknown photo leaves the current one in place. With two
 * one-colour PNG photos, a SlideshowPanel whose image pane holds a 40x30 display, and a
 * PhotoViewPanel on a stub page, it checks that the display paints the colour of each photo
 * stepped to. The stub Page supplies the ImageLoader, and its skin methods return null or do
 * nothing. Images load on a thread, so shown polls the display until the expected colour appears.
 */
package qnext.external.services.sphoto.gui.photoview.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrelix.skin.InstancePanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

import qnext.external.services.common.gui.SkinnedPanel;
import qnext.external.services.common.gui.skin.ViewSkin;
import qnext.external.services.common.gui.skin.SkinConfig;
import qnext.external.services.common.gui.skin.SkinContainer;
import qnext.external.services.common.gui.skin.SkinPage;
import qnext.external.services.sphoto.album.image.ImageLoader;
import qnext.external.services.sphoto.album.image.ImageLoaderHolder;
import qnext.external.services.sphoto.album.image.Photo;
import qnext.external.services.sphoto.photoview.PhotoViewPanel;
import qnext.external.services.sphoto.photoview.ThumbnailView;
import qnext.external.services.sphoto.slideshow.SlideshowPanel;
import qnext.services.api.SkinAPI;

/**
 * The slideshow window's arrow keys step through the photos, wrapping around at both ends.
 */
public class SphotoSlideshowModelTest
{
	@Test
	public void steppingWrapsAroundAtBothEnds()
	{
		// A null window and panel leave only the stepping over the list under test.
		SlideshowModel model = new SlideshowModel(null, null);
		model.setPhotos(Arrays.asList(new String[] {"A", "B", "C"}));
		// There is no current item until one is set.
		assertNull(model.getCurrentItem());

		model.setCurrentPhoto("C");
		// From C, the last of three, next wraps to A, and two steps back from A go to C and then
		// B.
		model.showNext();
		assertEquals("A", model.getCurrentItem());
		model.showPrevious();
		model.showPrevious();
		assertEquals("B", model.getCurrentItem());

		// A photo the slideshow does not hold leaves the current one.
		model.setCurrentPhoto("X");
		assertEquals("B", model.getCurrentItem());
		model.destroy();
	}

	/** The sharer's page, which loads the photos' files. */
	private static class Page implements SkinPage, ImageLoaderHolder
	{
		/**
		 * One loader per page, destroyed by the test after the model.
		 */
		private final ImageLoader loader = new ImageLoader();

		public ImageLoader getLoader()
		{
			return loader;
		}

		public SkinAPI getSkinApi()
		{
			return null;
		}

		public ViewSkin getView()
		{
			return null;
		}

		public String getTitle(Integer tabIndex)
		{
			return null;
		}

		public SkinConfig getHost()
		{
			return null;
		}

		public void setHost(SkinConfig host)
		{
		}

		public SkinContainer getPanel()
		{
			return null;
		}

		public void onIdle()
		{
		}

		public void updateSize()
		{
		}
	}

	/** The slide show window shows the image of each photo it steps to, not the first one's. */
	@Test
	public void theWindowShowsTheImageOfEachPhotoSteppedTo() throws Exception
	{
		File folder = Files.createTempDirectory("slides").toFile();
		Photo red = photo(folder, "red.png", Color.RED);
		Photo green = photo(folder, "green.png", Color.GREEN);
		// This pane is what the window's getImageViewerPane returns, and the display added to it
		// is what gets painted.
		final InstancePanel pane = new SkinnedPanel(null);
		SlideshowPanel window = new SlideshowPanel()
		{
			public InstancePanel getImageViewerPane()
			{
				return pane;
			}
		};
		SkinnedPanel display = new SkinnedPanel(window);
		display.setSize(40, 30);
		pane.add(display);
		Page page = new Page();
		// createView returns null, accepts takes every photo and refreshDisplay does nothing, so
		// the panel is little more than a carrier for the page and its loader.
		PhotoViewPanel panel = new PhotoViewPanel(page, false)
		{
			public ThumbnailView createView()
			{
				return null;
			}

			public boolean accepts(Object photo)
			{
				return true;
			}

			public void refreshDisplay()
			{
			}
		};
		SlideshowModel model = new SlideshowModel(window, panel);
		model.setPhotos(Arrays.asList(new Photo[] {red, green}));
		model.setCurrentPhoto(red);
		// The first photo must show red, and after showNext the display must change to green
		// rather than keep the first image.
		assertEquals(Color.RED.getRGB(), shown(display, Color.RED));
		model.showNext();
		assertEquals(Color.GREEN.getRGB(), shown(display, Color.GREEN));
		model.destroy();
		page.getLoader().destroy();
	}

	private static Photo photo(File folder, String name, Color color) throws Exception
	{
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		File file = new File(folder, name);
		ImageIO.write(image, "png", file);
		return new Photo(name, file.getPath());
	}

	/** The colour in the middle of the display, once it is the one awaited (images load on a thread). */
	private static int shown(SkinnedPanel display, Color awaited) throws Exception
	{
		int rgb = 0;
		// Up to 100 tries, 50 ms apart, gives about five seconds. The loop stops as soon as the
		// centre pixel matches; otherwise the last colour read is returned and the caller's
		// assertion fails.
		for (int i = 0; i < 100 && awaited.getRGB() != rgb; ++i)
		{
			BufferedImage screen = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			Graphics g = screen.getGraphics();
			display.getUI().paint(g, display);
			g.dispose();
			// (20, 15) is the centre of the 40x30 screen.
			rgb = screen.getRGB(20, 15);
			Thread.sleep(50);
		}
		return rgb;
	}
}
