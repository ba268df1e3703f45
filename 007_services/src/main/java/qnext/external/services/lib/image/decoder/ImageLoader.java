/*
 * Declares what an image source reader offers: its path, pixel size, a state and type, regions to
 * decode, and decoding of whole images or several regions at once.
 */
package qnext.external.services.lib.image.decoder;

import java.awt.Image;

import qnext.external.services.lib.image.DecodedImage;
import qnext.external.services.lib.image.ImageId;
import qnext.external.services.lib.image.ImageLoadException;
import qnext.external.services.lib.image.RegionCallback;

/**
 * Reads an image source: its size and type, whole images and encoded regions.
 */
public interface ImageLoader {
	public String getSourcePath();

	public int getWidth();

	public int getHeight();

	public int getState();

	public ImageId createRegion(int roiX, int roiY);

	public Image loadImage(ImageId id, RegionCallback callback) throws ImageLoadException;

	/**
	 * Decodes the regions named by ids; the callback chooses how the work is split and receives
	 * each decoded image.
	 */
	public DecodedImage[] extractRegions(ImageId[] ids, int[] indices, RegionCallback callback);
}
