package qnext.external.services.common.data.error;

/**
 * A node or resource cannot be loaded.
 */
public class LoadException extends Exception {
	public LoadException(String message) {
		super(message);
	}
}
