package qnext.external.services.lib.image.writer;

/**
 * The requested image cannot be written.
 */
public class ImageWriterException extends Exception {
	public ImageWriterException(String message) {
		super(message);
	}
}
