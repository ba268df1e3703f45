package qnext.external.services.common.gui;

/**
 * Follows the items of a list as they are loaded: each change is handed to the subclass hook of
 * its kind, on the caller's thread.
 */
public abstract class ItemListener
{
	/** The number of items in the list, as the changes handed on tell it. */
	private int count;

	/** Empties the list. */
	public void clear()
	{
		count = 0;
		onClear();
	}

	/** Puts data into the list at index (a negative index appends it). */
	public void insert(Object data, int index)
	{
		++count;
		onInsert(data, index);
	}

	/**
	 * The position in the list that an insert at index lands on: the index itself, or the last
	 * position where the index is negative or past the end.
	 */
	protected int resolveIndex(int index)
	{
		if (index < 0 || index >= count)
			return count - 1;
		return index;
	}

	protected abstract void onClear();

	protected abstract void onInsert(Object data, int index);

	protected abstract void onReplace(Object data, int index);

	protected abstract void onRemove(int index);
}
