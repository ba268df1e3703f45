package qnext.external.services.lib.storage.exceptions;

/**
 * A store cannot keep or give back an entry.
 */
public class StorageException extends Exception {
	public StorageException(String message) {
		super(message);
	}
}
