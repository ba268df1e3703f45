/*
 * A drop target that accepts drags carrying a peer node, either as a PeerNodeHolder or as
 * PeerTransferData. Flags for peer, external and email nodes, or all nodes, decide which nodes
 * qualify. dragOver rejects a drag that isAcceptable refuses. drop runs the same check, accepts
 * the drop, and then lets acceptDrop hand the first node it finds to the subscriber along with the
 * stored context object.
 */
package qnext.client.explorer.shares;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import qnext.gui.contacts.PeerTransferHandler;

/** Drop target that accepts peer nodes.
 */
public class PeerDrop extends DropTarget
{
		// Allowed nodes
	private boolean				allowPeerClients;
	private boolean				allowExternalClients;
	private boolean				allowEmailClients;
	/**
	 * When true, any node is accepted whatever the other three flags say.
	 */
	private boolean				allowAllNodes;
	
		// Subscriber
	private PeerDropSubscriber	subscriber;
	
		// Internal context
	private Object				dropTarget;
	
	/** Constructor
	 */
	public PeerDrop(PeerDropSubscriber s,Object context,boolean allowPeer,boolean allowExt,boolean allowEmail,boolean allowAll)
	{
			// Subscriber
		subscriber=s;
		
			// Store context
		dropTarget=context;
		
			// Allowed nodes
		allowPeerClients=allowPeer;
		allowExternalClients=allowExt;
		allowEmailClients=allowEmail;
		allowAllNodes=allowAll;
	}
	/**
	 * Scans the flavors in order and returns true at the first one whose node passes the flags. A
	 * failure reading the data is printed and the scan goes on to the next flavor. Example: with
	 * only allowPeer set, a flavor holding an email node gives false.
	 */
	private boolean isAcceptable(DataFlavor[] flavs,Transferable transfer)
	{
		for (int t=0;t<flavs.length;t++)
		{
			// Holders expose the node through getNode, as transfer data does.
			if (flavs[t].getRepresentationClass()==PeerTransferHandler.PeerNodeHolder.class)
			{
				try
				{
					// The data is fetched only for flavors of the two holder classes; any other
					// flavor is ignored.
					Object trans=transfer.getTransferData(flavs[t]);
					
					if (trans instanceof PeerTransferHandler.PeerNodeHolder)
					{
						PeerTransferHandler.PeerNodeHolder data=(PeerTransferHandler.PeerNodeHolder)trans;
					
							// Check compatibility
						if (allowAllNodes)
							return true;
						
						if ((data.getNode().isPeerClient()) && (allowPeerClients))
							return true;
						
						if ((data.getNode().isExternalClient()) && (allowExternalClients))
							return true;
	
						if ((data.getNode().isEmailClient()) && (allowEmailClients))
							return true;
					}
				}
				catch (Throwable thr)
				{
					thr.printStackTrace();
				}
			}
			else
			if (flavs[t].getRepresentationClass()==PeerTransferHandler.PeerTransferData.class)
			{
				try
				{
					Object trans=transfer.getTransferData(flavs[t]);
					
					if (trans instanceof PeerTransferHandler.PeerTransferData)
					{
						PeerTransferHandler.PeerTransferData data=(PeerTransferHandler.PeerTransferData)trans;
					
							// Check compatibility
						if (allowAllNodes)
							return true;
						
						if ((data.getNode().isPeerClient()) && (allowPeerClients))
							return true;
						
						if ((data.getNode().isExternalClient()) && (allowExternalClients))
							return true;
	
						if ((data.getNode().isEmailClient()) && (allowEmailClients))
							return true;
					}
				}
				catch (Throwable thr)
				{
					thr.printStackTrace();
				}
			}
		}

		return false;
	}
	/**
	 * Delivers only the first matching node. It returns false when no flavor yields a node or when
	 * reading throws, and drop then reports a failed completion.
	 */
	private boolean acceptDrop(DropTargetDropEvent evt)
	{
		try
		{
			DataFlavor[] flavs=evt.getCurrentDataFlavors();
	
			for (int t=0;t<flavs.length;t++)
			{
				if (flavs[t].getRepresentationClass()==PeerTransferHandler.PeerNodeHolder.class)
				{
					Object trans=evt.getTransferable().getTransferData(flavs[t]);
						
					if (trans instanceof PeerTransferHandler.PeerNodeHolder)
					{
						PeerTransferHandler.PeerNodeHolder holder=(PeerTransferHandler.PeerNodeHolder)trans;
						
							// Accept dropped peer
						subscriber.peerDropped(holder.getNode(),dropTarget);
						
							// Accepted
						return true;
					}
				}
				else
				if (flavs[t].getRepresentationClass()==PeerTransferHandler.PeerTransferData.class)
				{
					Object trans=evt.getTransferable().getTransferData(flavs[t]);
						
					if (trans instanceof PeerTransferHandler.PeerTransferData)
					{
						PeerTransferHandler.PeerTransferData holder=(PeerTransferHandler.PeerTransferData)trans;
						
							// Accept dropped peer
						subscriber.peerDropped(holder.getNode(),dropTarget);
						
							// Accepted
						return true;
					}
				}
			}
		}
		catch (Throwable thr)
		{
			thr.printStackTrace();
		}

		return false;
	}
	@Override
	public void dragOver(DropTargetDragEvent evt)
	{
		// The base handling runs first. Any exception from the check is swallowed, so the drag
		// neither fails nor gets rejected because of it.
		super.dragOver(evt);
		
		try
		{
			if (!isAcceptable(evt.getCurrentDataFlavors(),evt.getTransferable()))
				evt.rejectDrag();
		}
		catch (Throwable thr)
		{}
	}
	@Override
	public void drop(DropTargetDropEvent evt)
	{
		// The drop is rejected when the data is unacceptable or when an exception escapes. An
		// accepted drop is completed as failed when no node could be delivered.
		try
		{
				// Not an acceptable node
			if (!isAcceptable(evt.getCurrentDataFlavors(),evt.getTransferable()))
				evt.rejectDrop();

				// Is acceptable, but not accepted
			else
			{
				// The drop has to be accepted before its transfer data is read. dropComplete then
				// tells the source whether a node actually reached the subscriber.
				evt.acceptDrop(evt.getDropAction());
				evt.dropComplete(acceptDrop(evt));
			}
		}
			// Reject
		catch (Exception thr)
		{
			evt.rejectDrop();
		}
	}
}
