package qnext.external.services.lib.image;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Told of the images that a loader decodes while extracting regions.
 */
public interface RegionCallback {
	/**
	 * Rectangles, in the regions' coordinates, that are to be decoded one at a time and handed to
	 * onImageRegion; whole is the whole image.
	 */
	public Rectangle2D[] splitRegions(Rectangle2D whole);

	/**
	 * bounds places the whole image in the pixel space of the decoded image.
	 */
	public void onImageRegion(Rectangle2D bounds, BufferedImage image);
}
