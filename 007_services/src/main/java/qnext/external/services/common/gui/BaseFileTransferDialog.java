package qnext.external.services.common.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Shows that files may be dropped on the components of a FileDropTarget: while a drag is over a
 * component it is framed in the selection color. The drop itself is taken by the component's
 * TransferHandler, whose drop target this listens to.
 */
public class BaseFileTransferDialog implements ComponentDecorator
{
	private final FileDropTarget target;
	private final DropTargetAdapter dragListener = new DropTargetAdapter()
	{
		public void dragEnter(DropTargetDragEvent e)
		{
			setDragging(e.getDropTargetContext().getComponent(), true);
		}

		public void dragExit(DropTargetEvent e)
		{
			setDragging(e.getDropTargetContext().getComponent(), false);
		}

		public void drop(DropTargetDropEvent e)
		{
			setDragging(e.getDropTargetContext().getComponent(), false);
		}
	};
	private boolean dragging;
	private java.awt.Component dragComponent;

	public BaseFileTransferDialog(FileDropTarget target)
	{
		this.target = target;
	}

	/**
	 * Whether files are being dragged over a component.
	 */
	public boolean isDragging()
	{
		return dragging;
	}

	private void setDragging(java.awt.Component component, boolean dragging)
	{
		this.dragging = dragging;
		dragComponent = dragging ? component : null;
		component.repaint();
	}

	/**
	 * Follows the drags over the component's drop target (the one its TransferHandler made).
	 */
	public void install(JComponent component)
	{
		DropTarget dropTarget = component.getDropTarget();
		if (null == dropTarget)
			return;
		try
		{
			dropTarget.addDropTargetListener(dragListener);
		}
		catch (TooManyListenersException e)
		{
			// a drop target of the component that takes a single listener only: no frame shown
		}
	}

	public void uninstall(JComponent component)
	{
		DropTarget dropTarget = component.getDropTarget();
		if (null != dropTarget)
			dropTarget.removeDropTargetListener(dragListener);
		dragging = false;
	}

	/**
	 * Frames the visible part of the component while files are dragged over it.
	 */
	public void paint(Graphics g, JComponent component)
	{
		if (!dragging || component != dragComponent)
			return;
		Rectangle visible = component.getVisibleRect();
		Color color = UIManager.getColor("List.selectionBackground");
		g.setColor((null == color) ? Color.BLUE : color);
		g.drawRect(visible.x, visible.y, visible.width - 1, visible.height - 1);
		g.drawRect(visible.x + 1, visible.y + 1, visible.width - 3, visible.height - 3);
	}
}
