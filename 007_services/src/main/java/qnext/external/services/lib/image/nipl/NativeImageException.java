package qnext.external.services.lib.image.nipl;

/**
 * A failed image graph call, with its StatusCode.
 */
public class NativeImageException extends Exception {
	private final int status;

	public NativeImageException(int status) {
		super("Image graph status " + status);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
