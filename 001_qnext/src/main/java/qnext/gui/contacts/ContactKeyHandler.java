/*
 * Maps F2, Insert and Delete on the contact tree to rename, add-friend and remove operations. For
 * nodes under an external protocol container, the work goes straight to that container's
 * ClientSubscriber protocol. Otherwise it goes through the tree's runNodeAction or runGroupAction
 * with a ContactMenuFactory action code, the same codes the popup menu items carry. The key is
 * consumed once the handler has taken charge of it.
 */
package qnext.gui.contacts;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.tree.TreePath;

import qnext.client.user.ExternalNode;
import qnext.client.user.PeerNode;
import qnext.client.user.ProtocolContainer;
import qnext.services.peernode.ClientSubscriber;

/**
 * This class handles keyboard events on the contact tree.
 * 
 */
public class ContactKeyHandler implements KeyListener
{
	private ContactTree tree;
	
	public ContactKeyHandler(ContactTree tree)
	{
		super();
		
		this.tree = tree;
	}
	
	public void keyPressed(KeyEvent evt)
	{
		if (evt.getKeyCode() == KeyEvent.VK_F2)
		{
			if (this.tree.getParameters().isMenuRename() == true)
			{
				TreePath pt = this.tree.getSelectionPath();
				
				if (this.tree.canEditPath(pt) == true)
				{
					this.tree.startEditingLater(pt);
				}
			}
			
			// F2 is consumed even when renaming is disabled or the selected path cannot be edited.
			evt.consume();
		}
		else if (evt.getKeyCode() == KeyEvent.VK_INSERT)
		{
			// The add-friend target is the selected node's group. If a node is selected but has no
			// container, nothing happens and the key is not consumed; with no selection at all,
			// the add runs with no group.
			PeerNode node = this.tree.getSelectedNode(false);
			
			if (node != null)
			{
				PeerNode parent = node.getContainer();
				PeerNode group = node.getGroup();
				
				if (parent != null)
				{
					if (parent.isExternalProtocol() == true)
					{
						if (((ProtocolContainer)parent).getProtocol() instanceof ClientSubscriber)
						{
							ClientSubscriber protocol = (ClientSubscriber)((ProtocolContainer)parent).getProtocol();
							
							if (protocol.hasUserAdd() == true)
							{
								// The group name is passed as null when the node has no group, so
								// the protocol chooses where the friend goes.
								protocol.showAddFriend(this.tree.getClient().getMainFrame(), ((group == null) ? null : group.getName()));
							}
						}
						
						evt.consume();
					}
					else
					{
						this.tree.runNodeAction(group, group, null, ContactMenuFactory.ACTION_ADD_FRIEND);
						evt.consume();
					}
				}
			}
			else
			{
				this.tree.runNodeAction(null, null, null, ContactMenuFactory.ACTION_ADD_FRIEND);
				evt.consume();
			}
		}
		else if (evt.getKeyCode() == KeyEvent.VK_DELETE)
		{
			PeerNode node = this.tree.getSelectedNode(false);
			
			if (node != null)
			{
				// The local user's own node is never removed by this key.
				if (this.tree.getClient().getUserId() != node.getUID())
				{
					PeerNode parent = node.getContainer();
					
					if (node.isGroup() == true)
					{
						// A group is removed only when it has no children, but the key is consumed
						// either way.
						if (node.getChildCount() == 0)
						{
							if (parent.isExternalProtocol() == true)
							{
								if (((ProtocolContainer)parent).getProtocol() instanceof ClientSubscriber)
								{
									ClientSubscriber protocol = (ClientSubscriber)((ProtocolContainer)parent).getProtocol();
								
									if (protocol.hasGroupRemove() == true)
									{
										protocol.removeGroup(node.getName());
									}
								}
							}
							else
							{
								this.tree.runNodeAction(node, node, null, ContactMenuFactory.ACTION_REMOVE_GROUP);
							}
						}
						
						evt.consume();
					}
					else if ((node.isPeerClient() == true) || (node.isEmailClient() == true))
					{
						// only known peers can be removed
						if (node.isKnownPeer() == true)
						{
							// Contacts are removed with the ACTION_REMOVE_GROUP code, which the
							// tree uses for groups and contacts alike.
							this.tree.runNodeAction(null, node, null, ContactMenuFactory.ACTION_REMOVE_GROUP);
							evt.consume();
						}
					}
					else if (node.isExternalClient() == true)
					{
						if (parent != null)
						{
							if (((ProtocolContainer)parent).getProtocol() instanceof ClientSubscriber)
							{
								ClientSubscriber protocol = (ClientSubscriber)((ProtocolContainer)parent).getProtocol();
							
								if (protocol.hasUserRemove() == true)
								{
									// The friend is removed from the group named by the node's
									// tree parent, not its container.
									protocol.removeFriend(node.getUID(), node.getParent().getName());
								}
							}
						}
						
						evt.consume();
					}
				}
			}
			else
			{
				// With no node selected, Delete falls back to the selected zone, which is removed
				// only if its owner's UID is the current user's.
				ExternalNode selectedZone = this.tree.getSelectedGroup();
				
				// only zones owned by the user can be removed
				if ((selectedZone != null) && (selectedZone.getOwner().getUID() == this.tree.getClient().getUserId()))
				{
					this.tree.runGroupAction(selectedZone, ContactMenuFactory.ACTION_ZONE_REMOVE);
					evt.consume();
				}
			}
		}
	}

	public void keyReleased(KeyEvent evt)
	{
	}
	
	public void keyTyped(KeyEvent evt)
	{
	}
}
