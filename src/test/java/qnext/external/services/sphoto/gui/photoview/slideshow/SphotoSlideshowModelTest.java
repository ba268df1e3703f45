package qnext.external.services.sphoto.gui.photoview.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The slideshow window's arrow keys step through the photos, wrapping around at both ends.
 */
public class SphotoSlideshowModelTest
{
	@Test
	public void steppingWrapsAroundAtBothEnds()
	{
		SlideshowModel model = new SlideshowModel(null, null);
		model.setPhotos(Arrays.asList(new String[] {"A", "B", "C"}));
		assertNull(model.getCurrentItem());

		model.setCurrentPhoto("C");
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
}
