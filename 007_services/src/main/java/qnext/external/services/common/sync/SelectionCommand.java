package qnext.external.services.common.sync;

/**
 * Selects (or unselects) the photo at an index in the synchronized viewers.
 */
public class SelectionCommand implements Command
{
	private final int index;
	private final boolean selected;

	public SelectionCommand(int index, boolean selected)
	{
		this.index = index;
		this.selected = selected;
	}

	public int getIndex()
	{
		return index;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public String toString()
	{
		return "SelectionCommand[" + index + ", " + selected + "]";
	}
}
