package qnext.external.services.sphoto.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Dragging thumbnails to another place reorders the photos of the panel.
 */
public class SphotoPhotoViewPanelTest
{
	private static PhotoViewPanel panel(String[] photos)
	{
		PhotoViewPanel panel = new PhotoViewPanel(null, true)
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
		panel.getPhotos().addAll(Arrays.asList(photos));
		return panel;
	}

	@Test
	public void movedPhotosKeepTheirOrderAndLandByTheTarget()
	{
		String[] abcde = {"A", "B", "C", "D", "E"};

		// All moved photos stood before the target: they go after it.
		PhotoViewPanel panel = panel(abcde);
		panel.movePhotos(Arrays.asList(new Integer[] {Integer.valueOf(0), Integer.valueOf(1)}), 3);
		assertEquals(Arrays.asList(new String[] {"C", "D", "A", "B", "E"}), panel.getPhotos());
		assertTrue(panel.isBusy());

		// A photo from behind the target goes before it.
		panel = panel(abcde);
		panel.movePhotos(Arrays.asList(new Integer[] {Integer.valueOf(4)}), 1);
		assertEquals(Arrays.asList(new String[] {"A", "E", "B", "C", "D"}), panel.getPhotos());

		// Positions outside the list are left out.
		panel = panel(abcde);
		List positions = Arrays.asList(new Integer[] {Integer.valueOf(2), Integer.valueOf(9)});
		panel.movePhotos(positions, 0);
		assertEquals(Arrays.asList(new String[] {"C", "A", "B", "D", "E"}), panel.getPhotos());
	}
}
