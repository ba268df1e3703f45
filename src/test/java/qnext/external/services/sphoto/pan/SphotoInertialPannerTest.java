package qnext.external.services.sphoto.pan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import qnext.external.services.sphoto.photoview.SpeedLimits;

/**
 * Dragging a zoom region over a photo: the region keeps the viewport's shape and its speed limits.
 */
public class SphotoInertialPannerTest
{
	@Test
	public void dragKeepsTheAspectAndIsCappedByTheLimits()
	{
		InertialPanner drag = new InertialPanner(2);
		drag.moveTo(10, 10);

		// 100 x 20 at aspect 2 widens the short side: dy becomes 50.
		drag.animateTo(110, 30, 2.0);
		assertEquals(100, drag.getSelectionRect().getDx(), 1e-9);
		assertEquals(50, drag.getSelectionRect().getDy(), 1e-9);

		// 300 across at aspect 2 is over both limits (x 200, y 80): y is capped and x follows it.
		SpeedLimits limits = new SpeedLimits();
		limits.setOrigin(-200, -80);
		limits.setExtent(200, 80);
		drag.clampMove(310, 20, 2.0, limits);
		assertEquals(160, drag.getSelectionRect().getDx(), 1e-9);
		assertEquals(80, drag.getSelectionRect().getDy(), 1e-9);

		// Dragging up and left mirrors the signs.
		drag.animateTo(-90, -10, 2.0);
		assertEquals(-100, drag.getSelectionRect().getDx(), 1e-9);
		assertEquals(-50, drag.getSelectionRect().getDy(), 1e-9);
	}
}
