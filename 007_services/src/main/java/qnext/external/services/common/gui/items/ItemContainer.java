package qnext.external.services.common.gui.items;

import java.awt.Point;
import java.util.List;

/**
 * A view that holds the items of a list model, one view item per model item and in the same
 * order; positions are indices into that order.
 */
public interface ItemContainer
{
	/** Removes every item. */
	public void clearItems();

	/**
	 * Inserts views of the items at position index; -1 appends.
	 */
	public void moveItems(List items, int index);

	/**
	 * Moves the items at the positions (Integer entries) to position index.
	 */
	public void insertItems(List positions, int index);

	/** Removes the items at the positions (Integer entries). */
	public void removeItems(List positions);

	/** The items in use (checked). */
	public List getItems();

	/** The position of the item at the point, -1 where there is none. */
	public int indexAt(Point point);
}
