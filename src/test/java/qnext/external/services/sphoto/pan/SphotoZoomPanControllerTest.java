package qnext.external.services.sphoto.pan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

import qnext.external.services.common.data.Properties;
import qnext.external.services.sphoto.album.ui.view.ViewComponents;
import qnext.external.services.sphoto.core.gui.PhotoDisplay;
import qnext.external.services.sphoto.view3.ImageGeometry;

/**
 * Zooming and panning a photo in the viewer: panel pixels against image units, where the photo's
 * longer side is one unit.
 */
public class SphotoZoomPanControllerTest
{
	/** A 500x500 viewer showing a 2000x1000 photo. */
	private static PhotoDisplay display()
	{
		final JPanel panel = new JPanel();
		panel.setSize(500, 500);
		Properties p = new Properties();
		p.setInt("Width [Pixels]", 2000);
		p.setInt("Height [Pixels]", 1000);
		final ImageGeometry geometry = new ImageGeometry();
		geometry.applyConfig(p, false);
		return new PhotoDisplay()
		{
			public JComponent getPanel() { return panel; }
			public ImageGeometry getCropModel() { return geometry; }
			public double getAspectRatio() { return 2.0; }
			public ViewComponents getSkin() { return null; }
		};
	}

	@Test
	public void zoomScalesTheFittedPhotoAndPanningShiftsTheMapping()
	{
		ZoomPanController controller = new ZoomPanController(display());
		final ViewState[] told = new ViewState[1];
		controller.setController(new ViewStateListener()
		{
			public void onViewChanged(ViewState state) { told[0] = state; }
		});

		controller.setZoom(1.0);
		// Fitted: the 2000 pixel side fills the 500 pixel panel.
		assertEquals(500, controller.getZoomSteps());
		assertEquals(new Rectangle(0, 0, 500, 250), controller.getViewportRect());
		assertEquals(0.5, controller.getVisibleHeight(), 1e-9);
		assertEquals(1.0, told[0].getZoom(), 1e-9);

		controller.setZoom(2.0);
		controller.setOffsetX(0.25);
		assertEquals(1000, controller.getZoomSteps());
		// Half the photo's width is visible; the panel's middle shows image x 0.25 + 0.25.
		assertEquals(0.5, controller.getVisibleWidth(), 1e-9);
		assertEquals(0.5, controller.toImageX(250), 1e-9);
		assertEquals(300, controller.toScreenX(50));

		ViewState copy = controller.copyState();
		assertNotSame(copy, controller.copyState());
		assertEquals(0.25, copy.posX, 1e-9);
	}
}
