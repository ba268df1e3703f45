package qnext.external.services.common.gui.table.model;

/**
 * A transfer row cannot be added or changed.
 */
public class TransferException extends Exception {
	public TransferException(String message) {
		super(message);
	}
}
