package qnext.external.services.common.gui;

/**
 * Follows the items of a list as they are loaded: each change is handed to the subclass hook of
 * its kind, on the caller's thread.
 */
public abstract class ItemListener
{
	/** Empties the list. */
	public void clear()
	{
		onClear();
	}

	/** Puts data into the list at index. */
	public void insert(Object data, int index)
	{
		onInsert(data, index);
	}

	protected abstract void onClear();

	protected abstract void onInsert(Object data, int index);

	protected abstract void onReplace(Object data, int index);

	protected abstract void onRemove(int index);
}
