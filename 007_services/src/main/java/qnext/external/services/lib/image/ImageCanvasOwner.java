package qnext.external.services.lib.image;

/**
 * An object that draws an image region into a canvas it owns.
 */
public interface ImageCanvasOwner {
	public ImageCanvas getImageBuffer();
}
