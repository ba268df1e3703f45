package qnext.external.services.common.gui.select;

import java.awt.Point;

import javax.swing.JComponent;

/**
 * Told of the steps of a drag selection on a component; it keeps the point the drag is at. The
 * steps do nothing here: a subclass overrides those it needs.
 */
public abstract class DragSelectionAdapter {
	private Point dragPoint;

	/**
	 * Where the drag is, in the component's coordinates; null when no drag runs.
	 */
	public Point getDragPoint() {
		return (null == dragPoint) ? null : new Point(dragPoint);
	}

	void setDragPoint(Point point) {
		this.dragPoint = point;
	}

	protected void selectionStarted(JComponent component) {
	}

	protected void selectionMoved(JComponent component, Point point) {
	}

	protected void selectionFinished(JComponent component) {
	}

	protected void selectionCanceled(JComponent component) {
	}
}
