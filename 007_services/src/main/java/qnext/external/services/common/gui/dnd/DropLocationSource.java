package qnext.external.services.common.gui.dnd;

import java.awt.Point;

/**
 * A drop target (or its model) that knows where the current drop takes place.
 */
public interface DropLocationSource
{
	/**
	 * The point of the drop, in the coordinates of the target.
	 */
	public Point getDropPoint();
}
