package qnext.external.services.common.gui.select;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputListener;

/**
 * A mouse listener that filters the events of a component: each event that accept refuses is
 * consumed, so the listeners and UI handlers that look at isConsumed leave it alone.
 */
public class MouseFilterAdapter implements MouseInputListener {
	/**
	 * Whether the event goes through; an event already consumed does not.
	 */
	protected boolean accept(MouseEvent event) {
		return !event.isConsumed();
	}

	private void filter(MouseEvent event) {
		if (!event.isConsumed() && !accept(event)) {
			event.consume();
		}
	}

	public void mouseClicked(MouseEvent event) {
		filter(event);
	}

	public void mousePressed(MouseEvent event) {
		filter(event);
	}

	public void mouseReleased(MouseEvent event) {
		filter(event);
	}

	public void mouseEntered(MouseEvent event) {
		filter(event);
	}

	public void mouseExited(MouseEvent event) {
		filter(event);
	}

	public void mouseDragged(MouseEvent event) {
		filter(event);
	}

	public void mouseMoved(MouseEvent event) {
		filter(event);
	}
}
