package qnext.external.services.lib.image;

/**
 * An image could not be opened or decoded. The message is the source path.
 */
public class ImageLoadException extends Exception {
	public ImageLoadException(String source) {
		super(source);
	}
}
