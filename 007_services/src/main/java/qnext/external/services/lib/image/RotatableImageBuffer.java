package qnext.external.services.lib.image;

/**
 * A canvas whose content is turned by a number of degrees.
 */
public interface RotatableImageBuffer {
	public void setRotation(int degrees);
}
