package qnext.external.services.lib.io.errors;

/**
 * An object cannot be turned into bytes or back.
 */
public class SerializationException extends Exception {
	public SerializationException(String message) {
		super(message);
	}
}
