package qnext.external.services.sphoto.view3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import qnext.external.services.common.data.Properties;

/**
 * The size a viewer shows a shared photo at: the sharer's viewing limits cap it, and its stored
 * rotation turns it.
 */
public class SphotoImageGeometryTest
{
	private static Properties photo(int width, int height)
	{
		Properties p = new Properties();
		p.setInt("Width [Pixels]", width);
		p.setInt("Height [Pixels]", height);
		return p;
	}

	@Test
	public void viewingLimitCapsTheSizeAndAQuarterTurnSwapsIt()
	{
		Properties p = photo(4000, 3000);
		p.setInt("MaxAllowedHorizontalResolution", 2000);
		p.setInt("MaxAllowedVerticalResolution", 1000);
		p.setInt("RotationDegree", 90);

		ImageGeometry geometry = new ImageGeometry();
		assertTrue(geometry.applyConfig(p, true));

		assertEquals(1000, geometry.getPixelWidth());
		assertEquals(2000, geometry.getPixelHeight());
		assertEquals(2000, geometry.getMaxDimension());
		// Portrait: the longer side (height) is one unit.
		assertEquals(0.5, geometry.getNormalizedBounds().width, 1e-9);
		assertEquals(1.0, geometry.getNormalizedBounds().height, 1e-9);
	}

	@Test
	public void withoutLimitsThePhotoKeepsItsSizeAndAPhotoWithoutSizeIsRefused()
	{
		ImageGeometry geometry = new ImageGeometry();
		Properties p = photo(800, 600);
		// No rotation stored: the geometry is applied but reported incomplete.
		assertFalse(geometry.applyConfig(p, false));
		assertEquals(800, geometry.getPixelWidth());
		assertEquals(600, geometry.getPixelHeight());
		assertTrue(geometry.hasSize());

		assertFalse(new ImageGeometry().applyConfig(photo(0, 600), false));
	}

	@Test
	public void aPhotoWithoutAStoredRotationKeepsItsSize()
	{
		ImageGeometry geometry = new ImageGeometry();
		geometry.applyConfig(photo(800, 600), true);
		assertEquals(800, geometry.getPixelWidth());
		assertEquals(600, geometry.getPixelHeight());
	}
}
