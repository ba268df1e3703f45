package qnext.external.services.sphoto.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import qnext.external.services.common.data.Duid;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.sphoto.album.Photo;
import qnext.external.services.sphoto.listener.EventSink;
import qnext.external.services.sphoto.photoview.PhotoView;
import qnext.external.services.sphoto.pyramid.TileImageHolder;

/**
 * Zooming a photo in the viewer: each new view asks the photo view's output for the image region
 * shown, and stepping back through the history shows an earlier view again.
 */
public class SphotoZoomControllerTest
{
	@Test
	public void zoomingInAndSteppingBackAsksForTheFittedRegionAgain()
	{
		PhotoView view = viewOf(2000, 1000);
		final List asked = new ArrayList();
		view.setOutSelectView(new EventSink()
		{
			public void request(AsyncResult result)
			{
				asked.add(((ImageId[]) result.getValue())[0]);
			}

			public void send(AsyncResult result)
			{
			}

			public void setSubTree(Duid root)
			{
			}
		});

		ZoomController zoom = new ZoomController(view);
		zoom.resetView();
		ImageId fitted = (ImageId) asked.get(asked.size() - 1);
		// The whole photo, its 2000 pixel side fitted into the 500 pixel panel.
		assertEquals(500, fitted.getScale());
		assertEquals(1.0, fitted.getRegion().width, 1e-9);

		assertEquals(0, zoom.zoomCentered(2.0));
		ImageId zoomed = (ImageId) asked.get(asked.size() - 1);
		assertEquals(1000, zoomed.getScale());
		assertEquals(0.5, zoomed.getRegion().width, 1e-9);
		assertNotEquals(fitted, zoomed);

		zoom.navigateHistory(1);
		assertEquals(fitted, asked.get(asked.size() - 1));
	}

	@Test
	public void zoomingInAVeryLargePhotoEnlargesItAndZoomingOutShrinksIt()
	{
		PhotoView view = viewOf(40000, 20000);
		ZoomController zoom = new ZoomController(view);
		zoom.resetView();
		// Fitted into 500 pixels the photo is at zoom 0.0125: a step in goes to 0.02, out to 0.01.
		assertEquals(1.6, zoom.computeZoomStep(true), 1e-9);
		assertEquals(0.8, zoom.computeZoomStep(false), 1e-9);
	}

	/** A photo of the given size, fitted into a 500 by 500 view. */
	private static PhotoView viewOf(int width, int height)
	{
		Photo photo = new Photo();
		photo.setInt("Width [Pixels]", width);
		photo.setInt("Height [Pixels]", height);
		photo.setInt("RotationDegree", 0);
		PhotoView view = new PhotoView(null, photo)
		{
			public void onPaint(Graphics g)
			{
			}

			public void onDataReady(TileImageHolder data)
			{
			}
		};
		view.getPanel().setSize(500, 500);
		return view;
	}
}
