/*
 * Drop target that lets accounts be reordered by dragging. It accepts only drags that offer an
 * AccountTransferData flavor. While dragging, it highlights the tool icon under the pointer unless
 * that icon belongs to the dragged account. On drop, the layout turns the drop point into an index
 * and the manager swaps the two accounts.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceToolIcon;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Drop target for reordering accounts.
 */
public class AccountDropTarget extends DropTarget
{
	private ExternalClientManager manager;
	/**
	 * The icon currently drawn as highlighted, or null.
	 */
	private InstanceToolIcon active=null;

	public AccountDropTarget(ExternalClientManager manager)
		{
		super();
		this.manager=manager;
		}

	private boolean isAccountDragEvent(DataFlavor[] flavors)
		{
		for (int i=0; i<flavors.length; i++)
			if (flavors[i].getRepresentationClass()==AccountTransferHandler.AccountTransferData.class)
				return(true);
		return(false);
		}

	private void clearActive()
		{
		// Resets the icon's look but keeps the reference; setActive replaces it.
		if (active!=null)
			{
			active.resetState();
			active.repaint();
			}
		}

	private void setActive(InstanceToolIcon comp)
		{
		// The old icon is cleared only when a different one takes over, so hovering over the same
		// icon does not flicker.
		if (comp!=active)
			clearActive();
		active=comp;
		if (active!=null)
			{
			active.setStates(true,false);
			active.repaint();
			}
		}

	@Override
	public void dragExit(DropTargetEvent e)
		{
		super.dragExit(e);
		clearActive();
		}

	@Override
	public void dragOver(DropTargetDragEvent e)
		{
		super.dragOver(e);
		try
			{
			boolean isAccountDrop=isAccountDragEvent(e.getCurrentDataFlavors());
			if (!isAccountDrop)
				{
				clearActive();
				e.rejectDrag();
				}
			else
				{
				// Uses the deepest component under the pointer, so the icon itself is found rather
				// than its container.
				Component comp=SwingUtilities.getDeepestComponentAt(getComponent(),e.getLocation().x,e.getLocation().y);
				e.acceptDrag(e.getSourceActions());
				DataFlavor[] flavors=e.getCurrentDataFlavors();
				Object obj=e.getTransferable().getTransferData(flavors[0]);
				if (obj instanceof AccountTransferHandler.AccountTransferData)
					{
					AccountTransferHandler.AccountTransferData data=(AccountTransferHandler.AccountTransferData)obj;
					Component source=data.getClient().getToolButton();
					if ((comp instanceof InstanceToolIcon) && (comp!=source))
						setActive((InstanceToolIcon)comp);
					else
						clearActive();
					}
				}
			}
		catch (Throwable t)
			{
			}
		}

	@Override
	public void drop(DropTargetDropEvent e)
		{
		boolean success=false;
		try
			{
			// Autoscroll and the highlight are cleared before the drop is processed, whatever its
			// outcome.
			clearAutoscroll();
			clearActive();
			boolean isAccountDrop=isAccountDragEvent(e.getCurrentDataFlavors());
			if (!isAccountDrop)
				e.rejectDrop();
			else
				{
				DataFlavor[] flavors=e.getCurrentDataFlavors();
				// The payload is read from the first flavor offered.
				Object dropObject=e.getTransferable().getTransferData(flavors[0]);

				e.acceptDrop(e.getDropAction());
				AccountTransferHandler.AccountTransferData data=(AccountTransferHandler.AccountTransferData)dropObject;
				int index=manager.toIndex(data.getClient());
				JComponent contain=(JComponent)getComponent();
				if (contain.getLayout() instanceof AccountLayout)
					{
					AccountLayout layout=(AccountLayout)contain.getLayout();
					// The dragged account's index is swapped with the layout's drop index; with
					// any other layout, the drop is still accepted and nothing moves.
					int toIndex=layout.getDropIndex(contain,e.getLocation());
					manager.swap(index,toIndex);
					}
				success=true;
				}
			}
		catch (Exception except)
			{
			// Any failure rejects the drop, and finally reports completion with success still
			// false.
			e.rejectDrop();
			}
		finally
			{
			e.dropComplete(success);
			}
		}
}
