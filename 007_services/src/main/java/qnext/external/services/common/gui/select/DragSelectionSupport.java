package qnext.external.services.common.gui.select;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Selection by dragging a rectangle: a left-button drag that starts beyond the items of the
 * targets (the component and, e.g., its viewport) spans a rectangle, which the component's
 * DragSelectable UI selects the items under; Escape cancels it. Added as a property change
 * listener of the component, it learns the DragSelectable when the component's UI is set.
 */
public class DragSelectionSupport implements PropertyChangeListener {
	private final DragSelectionAdapter handler;
	private final List targets = new ArrayList();
	private final MouseHandler mouseHandler = new MouseHandler();
	private final KeyListener escapeHandler = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (KeyEvent.VK_ESCAPE == e.getKeyCode() && null != anchor) {
				e.consume();
				finish(lastEvent, true);
			}
		}
	};
	private DragSelectable selectable;
	private JComponent owner;
	private Point anchor;
	private MouseEvent lastEvent;

	public DragSelectionSupport(DragSelectionAdapter handler) {
		this.handler = handler;
	}

	/**
	 * Drags on the target (the component or one around it) span rectangles too.
	 */
	public void addTarget(Component target) {
		if (!targets.contains(target)) {
			targets.add(target);
			target.addMouseListener(mouseHandler);
			target.addMouseMotionListener(mouseHandler);
		}
	}

	/**
	 * Stops listening to the targets.
	 */
	public void release() {
		for (int i = 0; i < targets.size(); i++) {
			Component target = (Component) targets.get(i);
			target.removeMouseListener(mouseHandler);
			target.removeMouseMotionListener(mouseHandler);
		}
		targets.clear();
		if (null != owner) {
			owner.removeKeyListener(escapeHandler);
		}
		selectable = null;
		owner = null;
		anchor = null;
	}

	/**
	 * A component whose UI becomes a DragSelectable is the one selected in.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (!"UI".equals(evt.getPropertyName()) || !(evt.getSource() instanceof JComponent)) {
			return;
		}
		if (evt.getNewValue() instanceof DragSelectable) {
			selectable = (DragSelectable) evt.getNewValue();
			owner = (JComponent) evt.getSource();
		} else if (evt.getSource() == owner) {
			selectable = null;
			owner = null;
		}
	}

	private Point toOwner(MouseEvent e) {
		return SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), owner);
	}

	private void finish(MouseEvent e, boolean canceled) {
		anchor = null;
		owner.removeKeyListener(escapeHandler);
		selectable.endSelection(e, canceled);
		if (canceled) {
			handler.selectionCanceled(owner);
		} else {
			handler.selectionFinished(owner);
		}
		handler.setDragPoint(null);
		owner.repaint();
	}

	private class MouseHandler extends MouseInputAdapter {
		public void mousePressed(MouseEvent e) {
			if (null == selectable || null != anchor || !SwingUtilities.isLeftMouseButton(e) || selectable.isDragging()) {
				return;
			}
			Point p = toOwner(e);
			if (!selectable.isBeyondItem(p)) {
				return;
			}
			anchor = p;
			lastEvent = e;
			selectable.beginSelection(e);
			handler.setDragPoint(p);
			handler.selectionStarted(owner);
			owner.addKeyListener(escapeHandler);
		}

		public void mouseDragged(MouseEvent e) {
			if (null == anchor) {
				return;
			}
			lastEvent = e;
			Point p = toOwner(e);
			handler.setDragPoint(p);
			Rectangle bounds = new Rectangle(anchor);
			bounds.add(p);
			selectable.updateSelection(e, e.getComponent(), bounds);
			handler.selectionMoved(owner, p);
			owner.repaint();
		}

		public void mouseReleased(MouseEvent e) {
			if (null != anchor) {
				finish(e, false);
			}
		}
	}
}
