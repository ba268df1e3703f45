/*
 * Builds the skinned popup menus for the contact tree's groups, contacts, ban entries, mail
 * accounts and zones. Each item is made through the skin's menu constructor with an action code
 * from this class. The target object is stored on the item under NODE_KEY, plus GROUP_KEY for move
 * and copy targets, so the shared ActionListener can tell what to act on. Which items appear
 * depends on the node's state and the tree's parameters. For external protocol nodes, the
 * ClientSubscriber protocol builds the menu itself. Creating a menu does not show it.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.SkinPopupMenu;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

import qnext.client.server.ClientContext;
import qnext.client.user.BanEntry;
import qnext.client.user.ExternalNode;
import qnext.client.user.ExternalPeerNode;
import qnext.client.user.EmailClientNode;
import qnext.client.user.MailAccount;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.ProtocolContainer;
import qnext.client.user.Zone;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The menu factory only creates and initially configures popup menus (and menuitems)
 * used in the contact tree. 
 */
public final class ContactMenuFactory
{
	/**
	 * Action codes handed to menu items and to the tree's runNodeAction and runGroupAction. The
	 * values are not contiguous, so a new code must not reuse an existing value.
	 * ACTION_REMOVE_GROUP also serves to remove friends, delete accounts, unblock bans and hide
	 * contacts.
	 */
	public static final int ACTION_ADD_FRIEND           = 0;
	public static final int ACTION_REMOVE_GROUP         = 1;
	public static final int ACTION_RENAME_GROUP         = 2;
	public static final int ACTION_PROPERTIES           = 3;
	public static final int ACTION_RECONNECT            = 4;
	public static final int ACTION_BLOCK                = 5;
	public static final int ACTION_BAN_PROPERTIES       = 8;
	public static final int ACTION_BAN_RENAME           = 9;
	public static final int ACTION_RECEIVE              = 10;
	public static final int ACTION_ZONE_OPEN            = 11;
	public static final int ACTION_CONFERENCE_VIDEO     = 12;
	public static final int ACTION_CONFERENCE_AUDIO     = 13;
	public static final int ACTION_MOVE_TO              = 15;
	public static final int ACTION_COPY_TO              = 16;
	public static final int ACTION_ADDITIONAL_18        = 18;
	public static final int ACTION_ADDITIONAL_19        = 19;
	public static final int ACTION_CREATE_GROUP         = 20;
	public static final int ACTION_REFRESH_SERVER       = 21;
	public static final int ACTION_ZONE_RENAME          = 30;
	public static final int ACTION_ZONE_REMOVE          = 31;
	public static final int ACTION_ZONE_EDIT            = 32;
	public static final int ACTION_EXTERNAL_MESSAGE     = 40;
	public static final int ACTION_EXTERNAL_FOLDER      = 41;
	public static final int ACTION_MANAGE_PRIVACY       = 50;
	public static final int ACTION_PEER_PROPERTIES      = 60;

	/*
	 * the client property under which the node is attached 
	 * to the menuitems of popup menus
	 */
	public static final String NODE_KEY = "node";                                                              

	// client property under which the target group is attached to the menuitems
	protected static final String GROUP_KEY = "group";

	/**
	 * Client context that gives access to the skin, user manager and instance manager; it is taken
	 * from the tree once, at construction.
	 */
	private ClientContext server;
	private ContactTree tree;
	
	protected ContactMenuFactory(ContactTree tree)
	{
		super();

		this.tree = tree;
		this.server = tree.getClient();
	}

	/**
	 * creates a skinned submenu with the given menu definition name
	 */
	private InstanceMenu createMenu(String name)
	{
		return this.server.skin.skinMenu.constructMenu(name, "???");
	}

	/**
	 * creates a skinned menu item for the given action and adds it to the parent
	 */
	protected InstanceMenuItem createMenuItem(JComponent parent, ActionListener listener, String name, int action)
	{
		// Item text is looked up in the skin by the given name, and the listener later receives
		// the action code when the item is chosen.
		return this.server.skin.skinMenu.constructMenuItem(name, "???", listener, parent, action);
	}
	
	protected SkinPopupMenu createPeerNodeMenu(ActionListener listener, Object node)
	{
		SkinPopupMenu menu = new SkinPopupMenu();
		
		this.server.skin.skinMenu.initializePopup(menu);
		
		InstanceMenuItem properties = this.createMenuItem(menu, listener, "Menu.PeerNode.Properties", ContactMenuFactory.ACTION_PEER_PROPERTIES);
		properties.putClientProperty(ContactMenuFactory.NODE_KEY, node);
		
		return menu;
	}
	
	/**
	 * Builds the menu for a group node, and the group's parent decides which kind. Under an
	 * external protocol container, the protocol supplies the menu, and the result is null if that
	 * protocol is not a ClientSubscriber. Under an email container, a local menu is built and
	 * dropped when it stays empty. In every other case the menu always holds at least the
	 * add-friend item.
	 */
	protected SkinPopupMenu createNodeMenu(ActionListener listener, Object node)
	{
		PeerNode pnode = (PeerNode)node;
		SkinPopupMenu menu = null;

		// dynamically determine the type of the shown PeerNode
		if (pnode.getParent().isExternalProtocol())
		{
			ProtocolContainer protocolNode = (ProtocolContainer)pnode.getParent();
			
			if (protocolNode.getProtocol() instanceof ClientSubscriber)
			{
				menu = ((ClientSubscriber)protocolNode.getProtocol()).getGroupMenu(this.tree.getParameters(), new PeerNodeWrapper(this.server, pnode));
			}
		}
		else if (pnode.getParent().isEmailContainer())
		{
			menu = new SkinPopupMenu();
			this.server.skin.skinMenu.initializePopup(menu);
			
			if (this.tree.getParameters().isMenuCreateGroup() == true)
			{
				InstanceMenuItem createGroup = this.createMenuItem(menu, listener, "Menu.Group.Create", ContactMenuFactory.ACTION_CREATE_GROUP);
				// Here the new group is attached to the email container, not to the clicked group.
				createGroup.putClientProperty(ContactMenuFactory.NODE_KEY, pnode.getParent());
			}
			
			// Remove and rename are offered only when attribute bit 0x20 of the group is clear,
			// and removal further needs the group to have no children.
			if ((pnode.getAttributes() & 0x20) == 0)
			{
				this.server.skin.skinMenu.addSeparator(menu);

				if (pnode.getChildCount() == 0)
				{
					InstanceMenuItem removeGroup = this.createMenuItem(menu, listener, "Menu.Friend.Remove.Group", ContactMenuFactory.ACTION_REMOVE_GROUP);
					removeGroup.putClientProperty(ContactMenuFactory.NODE_KEY, node);
				}
			
				if (this.tree.getParameters().isMenuRename() == true)
				{
					InstanceMenuItem renameGroup = this.createMenuItem(menu, listener, "Menu.Friend.Rename.Group", ContactMenuFactory.ACTION_RENAME_GROUP);
					renameGroup.putClientProperty(ContactMenuFactory.NODE_KEY, node);
				}
			}
			
			// Callers receive null instead of an empty popup, so they must handle a missing menu.
			if (menu.getComponentCount() == 0)
			{
				// an empty menu is not returned
				menu = null;
			}
		}
		else
		{
			menu = new SkinPopupMenu();
			this.server.skin.skinMenu.initializePopup(menu);
			
			InstanceMenuItem addfriend = this.createMenuItem(menu, listener, "Menu.Friend.Add.Qnext", ContactMenuFactory.ACTION_ADD_FRIEND);
			addfriend.putClientProperty(ContactMenuFactory.NODE_KEY, node);

			if (this.tree.getParameters().isMenuCreateGroup() == true)
			{
				InstanceMenuItem createGroup = this.createMenuItem(menu, listener, "Menu.Group.Create", ContactMenuFactory.ACTION_CREATE_GROUP);
				createGroup.putClientProperty(ContactMenuFactory.NODE_KEY, node);
			}

			if ((pnode.getAttributes() & 0x20) == 0)
			{
				// The separator is added only when a remove or rename item will follow it. For
				// example, a group with one child and renaming disabled gets neither the separator
				// nor any further items.
				if ((pnode.getChildCount() == 0) || (this.tree.getParameters().isMenuRename() == true))
				{
					this.server.skin.skinMenu.addSeparator(menu);
				}

				if (pnode.getChildCount() == 0)
				{
					InstanceMenuItem removeGroup = this.createMenuItem(menu, listener, "Menu.Friend.Remove.Group", ContactMenuFactory.ACTION_REMOVE_GROUP);
					removeGroup.putClientProperty(ContactMenuFactory.NODE_KEY, node);
				}

				if (this.tree.getParameters().isMenuRename() == true)
				{
					InstanceMenuItem renameGroup = this.createMenuItem(menu, listener, "Menu.Friend.Rename.Group", ContactMenuFactory.ACTION_RENAME_GROUP);
					renameGroup.putClientProperty(ContactMenuFactory.NODE_KEY, node);
				}
			}
		}

		return menu;
	}

	/**
	 * add all known groups as submenu items so the user can move/copy the node to a new location
	 */
	private void addGroupItems(InstanceMenu menu, ActionListener listener, int actionID, PeerNode node)
	{
		// Groups are listed from the node's container with UID -106. When that lookup yields the
		// node with UID -110, the account's contact list is searched for node -106 instead.
		PeerNode rootNode = node.getContainer(-106);

		// fall back to the contact root of the account
		if (rootNode.getUID() == -110)
		{
			rootNode = this.server.getUserManager().getAccount().getContactList().findNodeByUid(-106);
		}

		// findGroups may return nested groups, but only direct children of the root become items.
		// For a root with groups A and B, where A contains A1, the submenu lists A and B only.
		PeerNode[] list = rootNode.findGroups();

		for (int i = 0; i < list.length; i++)
		{   
			if (list[i].getParent() == rootNode)
			{
				InstanceMenuItem groupMenuItem = this.createMenuItem(menu, listener, "Menu.Friend.Group.Item", actionID);

				// atach the group and the node causing the popup to the menuitems
				groupMenuItem.putClientProperty(GROUP_KEY, list[i]);
				groupMenuItem.putClientProperty(NODE_KEY, node);
				groupMenuItem.setText(list[i].getName());
			}
		}
	}

	/**
	 * add the items concerninig privacy
	 */
	private void addPrivacyItems(InstanceMenu menu, ActionListener listener, Object node)
	{
		InstanceMenuItem blockFriend = this.createMenuItem(menu, listener, "Menu.Friend.Privacy.Block", ContactMenuFactory.ACTION_BLOCK);
		blockFriend.putClientProperty(ContactMenuFactory.NODE_KEY, node);

		this.server.skin.skinMenu.addSeparator(menu);

		// The manage-privacy item carries no node, so its action does not depend on which contact
		// was clicked.
		this.createMenuItem(menu, listener, "Menu.Friend.Privacy.Manage", ContactMenuFactory.ACTION_MANAGE_PRIVACY);
	}
	
	/**
	 * node must be a BanEntry, and each item carries it under NODE_KEY (unblock is a remove).
	 */
	protected SkinPopupMenu createBanMenu(ActionListener listener, Object node)
	{
		BanEntry ban = (BanEntry)node;
		SkinPopupMenu menu = new SkinPopupMenu();
		
		this.server.skin.skinMenu.initializePopup(menu);
        
		InstanceMenuItem rename = this.createMenuItem(menu, listener, "Menu.Ban.Rename", ContactMenuFactory.ACTION_BAN_RENAME);
		rename.putClientProperty(ContactMenuFactory.NODE_KEY, ban);            

		InstanceMenuItem unblock = this.createMenuItem(menu, listener, "Menu.Ban.Unblock", ContactMenuFactory.ACTION_REMOVE_GROUP);
		unblock.putClientProperty(ContactMenuFactory.NODE_KEY, ban);
        
        this.server.skin.skinMenu.addSeparator(menu);
        
        InstanceMenuItem properties = this.createMenuItem(menu, listener, "Menu.Ban.Properties", ContactMenuFactory.ACTION_BAN_PROPERTIES);
		properties.putClientProperty(ContactMenuFactory.NODE_KEY, ban);
		
		return menu;
	}
	
	/**
	 * Returns null when obj is not an ActionListener. Otherwise node must be a MailAccount, or the
	 * cast throws ClassCastException.
	 */
	protected SkinPopupMenu createProtocolMenu(Object obj, Object node)
	{
		if (obj instanceof ActionListener == false)
		{
			return null;
		}
		
        ActionListener listener = (ActionListener)obj;
		MailAccount account = (MailAccount)node;
		SkinPopupMenu menu = new SkinPopupMenu();
		
		this.server.skin.skinMenu.initializePopup(menu);
		
		// refresh account
		InstanceMenuItem refresh = this.createMenuItem(menu, listener, "Menu.Protocol.Server.Refresh", ContactMenuFactory.ACTION_REFRESH_SERVER);
		refresh.putClientProperty(ContactMenuFactory.NODE_KEY, account);
		// Refresh is only enabled while the account reports itself idle.
		refresh.setEnabled(account.isIdle());
		
		this.server.skin.skinMenu.addSeparator(menu);
		
		if (this.tree.getParameters().isMenuCreateGroup() == true)
		{
			 InstanceMenuItem creategrp = this.createMenuItem(menu, listener, "Menu.Group.Create", ContactMenuFactory.ACTION_CREATE_GROUP);
			 creategrp.putClientProperty(ContactMenuFactory.NODE_KEY, node);
		}
		 
		// remove account
		InstanceMenuItem remove = this.createMenuItem(menu, listener, "Menu.Protocol.Server.Delete", ContactMenuFactory.ACTION_REMOVE_GROUP);
		remove.putClientProperty(ContactMenuFactory.NODE_KEY, node);

		this.server.skin.skinMenu.addSeparator(menu);

		// show the protocol properties
		InstanceMenuItem properties = this.createMenuItem(menu, listener, "Menu.Friend.Properties", ContactMenuFactory.ACTION_PROPERTIES);
		properties.putClientProperty(ContactMenuFactory.NODE_KEY, account);

		return menu;
	}

	/**
	 * Builds the menu for a peer client; node must be a PeerNodeClient. Known peers get
	 * conference, remove, rename, privacy, move and copy entries as their state allows, while
	 * unknown peers get only privacy and move-to. The sole flag lets a Receive item appear only
	 * when the client also has pending events.
	 */
	protected SkinPopupMenu createPeerClientMenu(Object obj, Object node, final boolean sole)
	{
		if (obj instanceof ActionListener == false)
		{
			return null;
		}
		
        ActionListener listener = (ActionListener)obj;
		PeerNodeClient client = (PeerNodeClient)node;
		SkinPopupMenu menu = new SkinPopupMenu();
		
		this.server.skin.skinMenu.initializePopup(menu);

		// "Receive" is only offered when requested and events are pending
		if ((sole == true) && (client.event.getPendingCount() > 0))
		{
            InstanceMenuItem receive = this.createMenuItem(menu, listener, "Menu.Friend.Receive", ContactMenuFactory.ACTION_RECEIVE);
			receive.putClientProperty(ContactMenuFactory.NODE_KEY, client);
		}

        InstanceMenuItem send = this.createMenuItem(menu, listener, "Menu.Friend.External.Message", ContactMenuFactory.ACTION_EXTERNAL_MESSAGE);
		send.putClientProperty(ContactMenuFactory.NODE_KEY, client);

		InstanceMenuItem open = this.createMenuItem(menu, listener, "Menu.Friend.External.File.Folder", ContactMenuFactory.ACTION_EXTERNAL_FOLDER);
		open.putClientProperty(ContactMenuFactory.NODE_KEY, client);
				
		this.server.skin.skinMenu.addSeparator(menu);

		// delaysep stays true until a remove or rename item is added. Only then is a separator
		// placed after that block and again after the move and copy submenus, so no separator
		// marks an empty block.
		boolean delaysep = true;

		if (client.isKnownPeer() == true)
		{
			// Conference and game items need the peer to be online with a direct connection.
			if ((client.isOnline() == true) && (client.hasDirectConnection() == true))
			{
				InstanceMenu conferenceMenu = this.createMenu("Menu.Friend.Conference");
								
				InstanceMenuItem video = this.createMenuItem(conferenceMenu, listener, "Menu.Friend.Conference.Video", ContactMenuFactory.ACTION_CONFERENCE_VIDEO);
				video.putClientProperty(ContactMenuFactory.NODE_KEY, client);
					
				InstanceMenuItem audio = this.createMenuItem(conferenceMenu, listener, "Menu.Friend.Conference.Audio", ContactMenuFactory.ACTION_CONFERENCE_AUDIO);
				audio.putClientProperty(ContactMenuFactory.NODE_KEY, client);

				menu.add(conferenceMenu);

				InstanceMenu instancesMenu = this.createMenu("Menu.Friend.Instance.Game");
				// The games submenu is filled by the instance manager for this peer's UID under
				// the Games category.
				this.server.getInstanceManager().addInstanceItems(instancesMenu, client.getUID(), "Games");
				menu.add(instancesMenu);

				this.server.skin.skinMenu.addSeparator(menu);
			}

			if ((client.getAttributes() & 0x20) == 0)
			{
				InstanceMenuItem rmfriend = this.createMenuItem(menu, listener, "Menu.Friend.Remove", ContactMenuFactory.ACTION_REMOVE_GROUP);
				rmfriend.putClientProperty(ContactMenuFactory.NODE_KEY, client);
				
				delaysep = false;
			}

			// The local user's own node gets no rename item here and no privacy submenu below.
			if ((client.getUID() != this.server.getUserManager().getLocalUid()) && (this.tree.getParameters().isMenuRename() == true))
			{
				InstanceMenuItem rename = this.createMenuItem(menu, listener, "Menu.Friend.Rename", ContactMenuFactory.ACTION_RENAME_GROUP);
				rename.putClientProperty(ContactMenuFactory.NODE_KEY, client);
			
				delaysep = false;
			}
			
			if (delaysep == false)
			{
				this.server.skin.skinMenu.addSeparator(menu);
			}

			InstanceMenu moveTo = this.createMenu("Menu.Friend.MoveTo");
			InstanceMenu copyTo = this.createMenu("Menu.Friend.CopyTo");
			InstanceMenu privacyMenu = this.createMenu("Menu.Friend.Privacy");
			
			// All three submenus are filled before the checks below decide which of them are
			// attached to the menu.
			this.addPrivacyItems(privacyMenu, listener, client);
			this.addGroupItems(moveTo, listener, ContactMenuFactory.ACTION_MOVE_TO, client);
			this.addGroupItems(copyTo, listener, ContactMenuFactory.ACTION_COPY_TO, client);

			if (client.getUID() != this.server.getUserManager().getLocalUid())
			{
				menu.add(privacyMenu);
			}

			if ((client.getAttributes() & 0x20) == 0)
			{
				menu.add(moveTo);
			}

			menu.add(copyTo);
		}
		else
		{
			InstanceMenu privacyMenu = this.createMenu("Menu.Friend.Privacy");
			this.addPrivacyItems(privacyMenu, listener, client);
			menu.add(privacyMenu);

			InstanceMenu moveTo = this.createMenu("Menu.Friend.MoveTo");
			this.addGroupItems(moveTo, listener, ContactMenuFactory.ACTION_MOVE_TO, client);
			menu.add(moveTo);
		}

		// For an unknown peer delaysep is still true, so no separator follows its privacy and move
		// submenus.
		if (delaysep == false)
		{
			this.server.skin.skinMenu.addSeparator(menu);
		}

		boolean onlyProperties = true;

		// Known peers get Reconnect and others get Disconnect, both under ACTION_RECONNECT, so the
		// listener decides the effect from the node. For example, the local user's own known node,
		// online with a direct connection and with bit 0x20 set, gets Send, Folder, separator,
		// Conference, Games, separator, Copy to, Reconnect, separator, Properties.
		if ((client.isOnline() == true) && (client.hasDirectConnection() == true))
		{
			onlyProperties = false;

			if (client.isKnownPeer() == true)
			{
                 InstanceMenuItem reconnect = this.createMenuItem(menu, listener, "Menu.Friend.Reconnect", ContactMenuFactory.ACTION_RECONNECT);
				reconnect.putClientProperty(ContactMenuFactory.NODE_KEY, client);
			}
			else
			{
                InstanceMenuItem disconnect = this.createMenuItem(menu, listener, "Menu.Friend.Disconnect", ContactMenuFactory.ACTION_RECONNECT);
				disconnect.putClientProperty(ContactMenuFactory.NODE_KEY, client);
			}
		}

		if (onlyProperties == false)
		{
			this.server.skin.skinMenu.addSeparator(menu);
		}

		InstanceMenuItem properties = this.createMenuItem(menu, listener, "Menu.Friend.Properties", ContactMenuFactory.ACTION_PROPERTIES);
		properties.putClientProperty(ContactMenuFactory.NODE_KEY, client);

		return menu;
	}

	
	/**
	 * Returns null when obj is not an ActionListener; node must be an EmailClientNode. Copy-to is
	 * always offered, while move-to needs attribute bit 0x20 to be clear.
	 */
	protected SkinPopupMenu createExternalMenu(Object obj, Object node)
	{
		if (obj instanceof ActionListener == false)
		{
			return null;
		}
		
        ActionListener listener = (ActionListener)obj;
		EmailClientNode externalBuddy = (EmailClientNode)node;
		SkinPopupMenu menu = new SkinPopupMenu();
		
		this.server.skin.skinMenu.initializePopup(menu);

		InstanceMenuItem sendMessage = this.createMenuItem(menu, listener, "Menu.Friend.External.Message", ContactMenuFactory.ACTION_EXTERNAL_MESSAGE);
		sendMessage.putClientProperty(ContactMenuFactory.NODE_KEY, externalBuddy);

		this.server.skin.skinMenu.addSeparator(menu);

		// For these contacts the remove code is presented as a Hide item.
		InstanceMenuItem rmfriend = this.createMenuItem(menu, listener, "Menu.Friend.Hide", ContactMenuFactory.ACTION_REMOVE_GROUP);
		rmfriend.putClientProperty(ContactMenuFactory.NODE_KEY, externalBuddy);

		if (this.tree.getParameters().isMenuRename() == true)
		{
			InstanceMenuItem rename = this.createMenuItem(menu, listener, "Menu.Friend.Rename", ContactMenuFactory.ACTION_RENAME_GROUP);
			rename.putClientProperty(ContactMenuFactory.NODE_KEY, externalBuddy);
		}
		
		this.server.skin.skinMenu.addSeparator(menu);
		
		InstanceMenu moveTo = this.createMenu("Menu.Friend.MoveTo");
		InstanceMenu copyTo = this.createMenu("Menu.Friend.CopyTo");
		this.addGroupItems(moveTo, listener, ContactMenuFactory.ACTION_MOVE_TO, externalBuddy);
		this.addGroupItems(copyTo, listener, ContactMenuFactory.ACTION_COPY_TO, externalBuddy);
		
		if ((externalBuddy.getAttributes() & 0x20) == 0)
		{
			menu.add(moveTo);
		}
		
		menu.add(copyTo);
		
		this.server.skin.skinMenu.addSeparator(menu);
		
        InstanceMenuItem properties = this.createMenuItem(menu, listener, "Menu.Friend.Properties", ContactMenuFactory.ACTION_PROPERTIES);
		properties.putClientProperty(ContactMenuFactory.NODE_KEY, externalBuddy);

		return menu;
	}
	
	/**
	 * Open and Properties are always present. Management items appear only when canManage is set
	 * and the current user owns the zone.
	 */
	public SkinPopupMenu createZoneMenu(ActionListener listener, ExternalNode zone, boolean canManage, boolean canRename)
	{
		SkinPopupMenu menu = new SkinPopupMenu();
		
		this.server.skin.skinMenu.initializePopup(menu);
		
		InstanceMenuItem open = this.createMenuItem(menu, listener, "Menu.Zone.Open", ContactMenuFactory.ACTION_ZONE_OPEN);
		open.putClientProperty(ContactMenuFactory.NODE_KEY, zone);
		
		if ((canManage == true) && (zone.getOwner().getUID() == this.server.getUserId()))
		{
			boolean deletable = true;
			// A zone missing from the account's zone list counts as deletable. A locked zone does
			// not, which hides Edit and Rename, but Remove is still offered.
			Zone existing = this.server.getUserManager().getAccount().getZoneList().findZone(zone.getZoneId());

			if (existing != null)
			{
				deletable = !existing.isLocked();
			}

			if (deletable == true)
			{
				this.server.skin.skinMenu.addSeparator(menu);
			
				InstanceMenuItem edit = this.createMenuItem(menu, listener, "Menu.Zone.Edit", ContactMenuFactory.ACTION_ZONE_EDIT);
				edit.putClientProperty(ContactMenuFactory.NODE_KEY, zone);
			}
			
			InstanceMenuItem close = this.createMenuItem(menu, listener, "Menu.Zone.Remove", ContactMenuFactory.ACTION_ZONE_REMOVE);
			close.putClientProperty(ContactMenuFactory.NODE_KEY, zone);

			if ((deletable == true) && (canRename == true))
			{
				InstanceMenuItem rename = this.createMenuItem(menu, listener, "Menu.Zone.Rename", ContactMenuFactory.ACTION_ZONE_RENAME);
				rename.putClientProperty(ContactMenuFactory.NODE_KEY, zone);
			}
		}

		this.server.skin.skinMenu.addSeparator(menu);

		InstanceMenuItem properties = this.createMenuItem(menu, listener, "Menu.Zone.Properties", ContactMenuFactory.ACTION_PROPERTIES);
		properties.putClientProperty(ContactMenuFactory.NODE_KEY, zone);
		
		return menu;
	}

	/**
	 * Returns null unless the contact's container is an external protocol whose protocol is a
	 * ClientSubscriber; that protocol then builds the whole menu.
	 */
	protected SkinPopupMenu createContactMenu(ExternalPeerNode peerNode)
	{
		SkinPopupMenu menu = null;

		// dynamically determine the type of the shown contact
		PeerNode contactFolder = peerNode.getContainer();

		if (contactFolder != null)
		{
			if (contactFolder.isExternalProtocol())
			{
				ProtocolContainer protocolFolder = (ProtocolContainer)contactFolder;

				if (protocolFolder.getProtocol() instanceof ClientSubscriber)
				{
					menu = ((ClientSubscriber)protocolFolder.getProtocol()).getContactMenu(this.tree.getParameters(), new PeerNodeWrapper(this.server, peerNode));
				}
			}
		}

		return menu;
	}
}
