package qnext.external.services.lib.command.core;

/**
 * Handles the data items a command hands on, one at a time.
 */
public interface ItemHandler {
	/**
	 * Whether the item was handled.
	 */
	public boolean handleItem(Object dataItem);
}
