package qnext.external.services.sphoto.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.listener.EventSink;
import qnext.external.services.sphoto.pyramid.IndexRange;
import qnext.external.services.sphoto.pyramid.TileImageHolder;
import qnext.external.services.sphoto.view3.ImageViewPanel;
import qnext.external.services.sphoto.viewer2.ViewerState;

/**
 * A photo view asks the tile loader (its output) for the photo fitted to its size once the
 * photo's size is known, and keeps the image state the loader sends back.
 */
public class SphotoPhotoViewTest
{
	private static class Loader implements EventSink
	{
		final List asked = new ArrayList();
		Duid root;

		public void request(AsyncResult result)
		{
			asked.add(((ImageId[]) result.getValue())[0]);
		}

		public void send(AsyncResult result)
		{
		}

		public void setSubTree(Duid root)
		{
			this.root = root;
		}
	}

	/**
	 * Run on the event thread, as the viewer uses its views: the panel's resize is then handled
	 * after the photo's size is known, not while the size is being read (which asked for a region
	 * of 0x0).
	 */
	@Test
	public void asksForThePhotoFittedToItsSizeAndKeepsTheStateSentBack() throws Throwable
	{
		onEventThread(new Runnable()
		{
			public void run()
			{
				asksForThePhotoFittedToItsSize();
			}
		});
	}

	private static void onEventThread(final Runnable test) throws Throwable
	{
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				try
				{
					test.run();
				}
				catch (Throwable t)
				{
					failure[0] = t;
				}
			}
		});
		if (null != failure[0])
			throw failure[0];
	}

	private static void asksForThePhotoFittedToItsSize()
	{
		Photo photo = new Photo("p", new DataRecord(Photo.PHOTO_TUID));
		photo.setInt("RotationDegree", 0);
		ImageViewPanel view = new ImageViewPanel(null, photo);
		Loader loader = new Loader();
		view.setOutSelectView(loader);
		view.getPanel().setSize(400, 300);

		view.activate();
		assertSame(photo.getDuid(), loader.root);
		// The photo's size comes with its properties; until then nothing can be asked for.
		assertTrue(loader.asked.isEmpty());

		photo.setInt("Width [Pixels]", 2000);
		photo.setInt("Height [Pixels]", 1000);
		// 2000x1000 fitted into 400x300: the longer side is 400 pixels, the region the whole photo.
		ImageId asked = (ImageId) loader.asked.get(loader.asked.size() - 1);
		assertEquals(400, asked.getScale());
		assertEquals(new Rectangle2D.Double(0, 0, 1, 0.5), asked.getRegion());

		// A preview size set by the controller wins over the panel's size.
		view.setImageSize(new Dimension(200, 200));
		assertEquals(200, ((ImageId) loader.asked.get(loader.asked.size() - 1)).getScale());

		ViewerState state = new ViewerState();
		view.getInUpdateView().onChange(new AsyncResult(new TileImageHolder[] {state}));
		assertSame(state, view.getCachedData());
	}

	/** A slide show paints the view on its own panel, which is repainted when the image comes in. */
	@Test
	public void repaintsThePanelItPaintsOnWhenTheImageComesIn()
	{
		ImageViewPanel view = new ImageViewPanel(null, new Photo("p", new DataRecord(Photo.PHOTO_TUID)));
		final int[] repaints = new int[1];
		JPanel display = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void repaint(long time, int x, int y, int width, int height)
			{
				++repaints[0];
			}
		};
		display.setUI(view.getPaintUI());
		repaints[0] = 0;
		view.getInUpdateView().onChange(new AsyncResult(new TileImageHolder[] {new ViewerState()}));
		assertTrue(0 < repaints[0]);
	}

	/** The viewer's status bar shows how many tiles of the photo shown have come in. */
	@Test
	public void progressViewShowsTheTilesReceived() throws Exception
	{
		ImageViewPanel view = new ImageViewPanel(null, new Photo("p", new DataRecord(Photo.PHOTO_TUID)));
		ProgressOverlay progress = new ProgressOverlay(null, new JPanel());
		view.setProgressView(progress);
		ViewerState state = new ViewerState();
		// 8 tiles asked for, 2 still missing.
		state.setSource(new IndexRange(-8, -2, 0));
		view.getInUpdateView().onChange(new AsyncResult(new TileImageHolder[] {state}));

		BufferedImage screen = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = screen.getGraphics();
		view.onPaint(g);
		g.dispose();
		// The bar is set on the event thread.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
		assertEquals(75, progress.getProgressBar().getValue());
	}
}
