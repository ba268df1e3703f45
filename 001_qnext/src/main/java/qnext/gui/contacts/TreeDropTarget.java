/*
 * Handles drops onto the contact tree for two kinds of drags: peer transfers that rearrange nodes
 * inside the tree, recognised by the PeerTransferData flavour, and outside drops of files onto a
 * contact. dragOver decides acceptance for the node under the cursor and keeps highlightNode and
 * insertNode, which the getters expose. It repaints only the changed rows unless the insert
 * container changed. drop re-checks the location. For peer transfers it returns
 * PeerTreeModel.canMove's answer as the drop result; for file drops it reads the files and hands
 * them to the first PeerNodeMenu that takes them.
 */
package qnext.gui.contacts;

import com.zalrelix.utility.DnDTools;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.client.server.MenuList;
import qnext.client.user.BanEntry;
import qnext.client.user.EmailClientNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

public class TreeDropTarget extends DropTarget
{
	private ContactTree contactTree = null;
	private ClientContext session = null;
	/**
	 * The node last accepted under the cursor, or null after any rejection, exit or drop.
	 */
	private DefaultMutableTreeNode highlightNode = null;
	/**
	 * The container found by findParentNode during a peer transfer; null otherwise.
	 */
	private DefaultMutableTreeNode insertNode = null;
	/**
	 * The last action seen; together with highlightNode it lets dragOver skip re-checking when
	 * neither has changed.
	 */
	private int dropAction = DnDConstants.ACTION_COPY;
	/**
	 * Recomputed from the data flavours on every dragOver and drop.
	 */
	private boolean peerTransfer = false;
	
	public TreeDropTarget(ClientContext user,ContactTree tree)
	{
		session = user;
		contactTree = tree;
	}
	
	public DefaultMutableTreeNode getHighlightNode()
	{
		return highlightNode;
	}
	
	public DefaultMutableTreeNode getInsertNode()
	{
		return insertNode;
	}
	
	public boolean isPeerTransfer()
	{
		return peerTransfer;
	}
	
	/**
	 * The tree node being moved during a peer transfer, else null.
	 */
	public DefaultMutableTreeNode getDraggedNode()
	{
		// Requires the tree's transfer handler to be a PeerTransferHandler.
		if (isPeerTransfer())
			return ((PeerTransferHandler)contactTree.getTransferHandler()).getDragNode();
		else
			return null;
	}

	public boolean isDropIntoContainer()
	{
		// Reports whether the dragged node, not the target, is a container.
		if (isPeerTransfer())
			return ((PeerNode)
				((PeerTransferHandler)contactTree.getTransferHandler()).getDragNode().
					getUserObject()).isContainer();
		else	
			return false;
	}

	private void repaintTree()
	{
		contactTree.repaint();
	}
	
	/**
	 * Only the highlighted row's bounds are repainted, but clearing the insert node repaints the
	 * whole tree. With force true, insertNode is kept; every call shown passes false.
	 */
	private void clearHighlight(boolean force)
	{
		if (highlightNode!=null)
		{	
			contactTree.repaint(contactTree.getPathBounds(new TreePath(highlightNode.getPath())));
			highlightNode = null;
		}
		if (insertNode!=null && !force)
		{	
			repaintTree();
			insertNode = null;
		}	
	}
	
	private boolean hasNodeFlavor(DataFlavor [] flavors)
	{
		for ( int i=0;i<flavors.length; i++)
		{
			// Matches by class identity, so a subclass of PeerNodeHolder would not count.
			if (flavors[i].getRepresentationClass()==PeerTransferHandler.PeerNodeHolder.class)
				return true;
		}
		return false;
	}

	private boolean hasPeerTransferFlavor(DataFlavor [] flavors)
	{
		for ( int i=0;i<flavors.length; i++)
		{
			if (flavors[i].getRepresentationClass()==PeerTransferHandler.PeerTransferData.class)
				return true;
		}
		return false;
	}
	/**
	 * Starts at the node itself and walks up through getParent, returning the nearest container
	 * peer, or null once the root is passed.
	 */
	private PeerNode findContainerAncestor(DefaultMutableTreeNode node)
	{
		while (node!=null)
		{
			if (node.getUserObject() instanceof PeerNode)
			{	
				PeerNode peer = (PeerNode)node.getUserObject();
				if (peer.isContainer())
					return peer;
			}		
			node = (DefaultMutableTreeNode)node.getParent();
		}
		return null;
	}		
	
	private boolean isContainerNode(DefaultMutableTreeNode node)
	{
		if (node.getUserObject() instanceof PeerNode)
			return ((PeerNode)node.getUserObject()).isContainer();
		else		
			return false;
	}
	
	/**
	 * The checks run in order: sorting disabled refuses everything, and a container destination
	 * accepts anything. Otherwise both nodes must share the same nearest container, neither may be
	 * a container, and client, email, ban and external destinations accept. A plain PeerNode
	 * destination accepts only when it is a group and the source is a known peer. For example, a
	 * known peer dropped on a group within the same container returns true.
	 */
	private boolean canDropOnto(DefaultMutableTreeNode source,DefaultMutableTreeNode dest)
	{
		if (!contactTree.getParameters().isAllowSorting())
			return false;

		if (isContainerNode(dest))
			return true;
		
		// The ancestors are compared by identity.
		if ( findContainerAncestor(source)!=findContainerAncestor(dest))
			return false;
				
		if ( isContainerNode(source) || isContainerNode(dest))
			return false;

		if (dest.getUserObject() instanceof EmailClientNode)
			return true;

		if (dest.getUserObject() instanceof PeerNodeClient)
			return true;

		if (dest.getUserObject() instanceof BanEntry)
			return true;
		
		if (dest.getUserObject() instanceof ExternalPeerNode)
			return true;
	
		if (dest.getUserObject() instanceof PeerNode)
		{
			PeerNode peer = (PeerNode)dest.getUserObject();
			if (!peer.isGroup())
				return false;
			if ( source==null)
				return false;
			if (source.getUserObject() instanceof PeerNode)
			{	
				peer = (PeerNode)source.getUserObject();						
				if ( peer.isKnownPeer())
					return true;
			}	
		}			
		return false;
	} 

	private boolean performDrop(DropTargetDropEvent evt,DefaultMutableTreeNode dropNode,
		DefaultMutableTreeNode dragNode)
	{
		// Any Throwable becomes false, so drop rejects instead of failing.
		try
		{
		if (!canDropOnto(dropNode,dragNode))
			return false;
			
		PeerTreeModel model = (PeerTreeModel)contactTree.getModel();
		// A COPY action is passed to the model as the copy flag; any other action counts as a
		// move.
		return model.canMove(dragNode,dropNode,evt.getDropAction()==DnDConstants.ACTION_COPY);
		}
		catch ( Throwable t)
		{
		}
		return false;
	}

	public void dragExit(DropTargetEvent evt)
	{
		super.dragExit(evt);
		clearHighlight(false);
	}	

	private boolean isDroppableObject(Object test)
	{
		boolean validDrop = false;
		// A PeerNodeClient is always droppable. An ExternalPeerNode is droppable only when its
		// client has a file handler for its UID.
		if ( test instanceof PeerNodeClient )
		{
			validDrop = true;
		}
		else if ( test instanceof ExternalPeerNode )
		{	
			ExternalPeerNode ext = (ExternalPeerNode)test;
			validDrop = ext.getSubscriber().getClient().getFileHandler(ext.getUID())!=null;
		}
		return validDrop;
	}

	public void dragOver(DropTargetDragEvent evt)
	{
		super.dragOver(evt);
		boolean acceptDrop = true;
		try
		{	
			peerTransfer = hasPeerTransferFlavor(evt.getCurrentDataFlavors());
			// Drags carrying a PeerNodeHolder flavour are refused outright.
			if ( hasNodeFlavor(evt.getCurrentDataFlavors()))
			{
				acceptDrop = false;
				clearHighlight(false);
			}				
			else	
			{			
				TreePath path = contactTree.getPathForLocation(evt.getLocation().x,evt.getLocation().y);
				if (path==null)
				{
					acceptDrop = false; // only dropping to nodes
					clearHighlight(false);
				}	
				else  // test destination node
				{	
					DefaultMutableTreeNode dropNode = (DefaultMutableTreeNode)path.getLastPathComponent();
					if (dropNode==null)
					{
						acceptDrop = false; // drop not allowed to open area
						clearHighlight(false);
					}				
					else 
					{	
						DefaultMutableTreeNode insertIntoNode = null;
						Object target = dropNode.getUserObject();
						// Each rejection below clears highlightNode, so a matching node and action
						// normally mean an earlier acceptance stands and acceptDrop stays true
						// without re-checking.
						if ( highlightNode!=dropNode || dropAction!=evt.getDropAction())
						{	
							dropAction = evt.getDropAction();
							if (peerTransfer)
							{
								// check container as target for potential insert
								insertIntoNode = ((PeerTreeModel)contactTree.getModel()).findParentNode(dropNode);								
								acceptDrop = canDropOnto(dropNode,
									((PeerTransferHandler)contactTree.getTransferHandler()).getDragNode());
								if (!acceptDrop)
									clearHighlight(false);
							}	
							else
							{
								acceptDrop = isDroppableObject(target);
								if (!acceptDrop)
									clearHighlight(false);
							}
							if (acceptDrop)
							{	
								// A change of insert container repaints the whole tree; otherwise
								// only the old and new rows are repainted.
								boolean repaintWhole = (insertNode!=insertIntoNode);
								Rectangle oldRect = null;
								if (highlightNode!=null)
									oldRect = contactTree.getPathBounds(
										new TreePath(highlightNode.getPath()));
								Rectangle newRect = null;
								if (dropNode!=null)
									newRect =  contactTree.getPathBounds(new TreePath(dropNode.getPath()));
								highlightNode = dropNode;
								insertNode = insertIntoNode;
								if (repaintWhole)
								{
									repaintTree();
								}
								else
								{
									if (oldRect!=null)
										contactTree.repaint(oldRect);
									if (newRect!=null)
										contactTree.repaint(newRect);
								}
							}	
						}
					}			
				}	
			}
		}
		catch (Throwable t)
		{
			acceptDrop = false;
		}																	
		finally
		{	
			// The finally block ensures each dragOver ends in exactly one acceptDrag or
			// rejectDrag, even after an exception.
			if (acceptDrop)
				evt.acceptDrag(evt.getDropAction());
			else	
				evt.rejectDrag();
		}
	}
	
	public void drop(DropTargetDropEvent evt)
	{
		clearAutoscroll();
		boolean accepted = false;
		try
		{
			// The highlight is cleared before any check, so every path out of drop leaves none
			// behind.
			clearHighlight(false);
			peerTransfer = hasPeerTransferFlavor(evt.getCurrentDataFlavors());
			TreePath path = contactTree.getPathForLocation(evt.getLocation().x,evt.getLocation().y);
			if (path==null)
			{
				evt.rejectDrop(); // invalid drop location
				return;
			}	
			DefaultMutableTreeNode dropNode = (DefaultMutableTreeNode)path.getLastPathComponent();
			if (dropNode==null)
			{
				evt.rejectDrop(); // invalid drop location
				return;
			}	
			Object target = dropNode.getUserObject();
			if (peerTransfer)
			{
				if (!performDrop(evt,dropNode,
					((PeerTransferHandler)contactTree.getTransferHandler()).getDragNode()))
				{	 
					evt.rejectDrop();
					return;
				}	
				// The drop is accepted and completed as soon as canMove agrees.
				evt.acceptDrop(evt.getDropAction());
				accepted = true;
				evt.dropComplete(true);
					return;
			}	
			else // drop some nodes from outside tree
			{
				if (!isDroppableObject(target))
				{	
					evt.rejectDrop(); // invalid drop location
					return;
				}			
				PeerNode peer = (PeerNode)target;
				DataFlavor [] dataFlavors = evt.getCurrentDataFlavors();
				List droppedItems = null;
				if (dataFlavors.length>0)
				{	
					// AWT needs acceptDrop before the dropped data is read, so acceptance comes
					// before processDropFiles. The files are sent as copies: a move would let the
					// source delete a file before its transfer reads it.
					evt.acceptDrop(DnDConstants.ACTION_COPY);
					accepted = true;
					droppedItems = DnDTools.processDropFiles(evt);
				}
				else
					return; // no files, nothing happens
				// The drop is already accepted here, so a null list ends it with
				// dropComplete(false) rather than rejectDrop.
				if (droppedItems==null)
				{
					evt.dropComplete(false);
					return;
				}
										
				MenuList handlers = session.getPeerNodeMenus();
				PeerNodeMenu listHandler = null;

				// get the first menu item OK to run with these nodes
				for ( int i=0;i<handlers.size();  i++)
				{
					PeerNodeMenu handler = (PeerNodeMenu)handlers.get(i);
					int status = handler.getDropStatus(droppedItems);
					if (status==0)
					{
						listHandler = handler;
						break;
					}
					else if (status==1)
					{
						if (listHandler==null)
							listHandler = handler;
					}		
				}	
				if ( listHandler!=null)
				{
					// The cursor is restored even if dropData throws. The exception then reaches
					// the catch, which calls dropComplete(false) because accepted is true.
					session.mainFrame.setCursor(session.waitCursor);
					try
					{
						listHandler.dropData(peer.getUID(),droppedItems);
					}
					finally
					{
						session.mainFrame.setCursor( session.defaultCursor);
					}
					evt.dropComplete(true); // else the source is told the drop failed
				}	
				else
					evt.dropComplete(false);
			}					
		}
		catch (Exception e)
		{
			// accepted decides the ending, because a drop that has already been accepted must be
			// completed rather than rejected.
			if (accepted)
				evt.dropComplete(false);
			else
				evt.rejectDrop();
		}
	}	

}
