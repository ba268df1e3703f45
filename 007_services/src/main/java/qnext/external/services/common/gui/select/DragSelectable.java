package qnext.external.services.common.gui.select;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * The UI of a component whose items are selected by dragging a rectangle over them; a
 * DragSelectionSupport drives it.
 */
public interface DragSelectable {
	/**
	 * Whether a drag may start a rectangle at the point (it is not on an item).
	 */
	public boolean isBeyondItem(Point point);

	/**
	 * Whether items are being dragged (dragged items start no rectangle).
	 */
	public boolean isDragging();

	public void beginSelection(MouseEvent event);

	/**
	 * The rectangle, in the component's coordinates, now spans bounds.
	 */
	public void updateSelection(MouseEvent event, Component source, Rectangle bounds);

	public void endSelection(MouseEvent event, boolean canceled);
}
