/*
 * Turns mouse input on a protocol account icon and picks from skin-built popup menus into actions
 * on an ExternalClient account, its groups and its contacts. Mouse events resolve the account from
 * client properties on the clicked component, then either run pending server messages, open
 * account properties, start a drag, or show the account popup. The build methods add items only
 * for features the client reports. Each item carries a numeric id and client properties, so
 * actionPerformed can read them back and pass them to performMenuAction, the single dispatcher for
 * all menu choices.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.MenuHost;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinMenu;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import qnext.client.implement.PeerNodeMenu;
import qnext.services.ContactListParameters;
import qnext.services.peernode.PeerNodeWrapper;

public class ToolEventHandler implements ActionListener, MouseMotionListener, MouseListener {

	/**
	 * Client property keys that actionPerformed reads back from a chosen menu item to recover the
	 * account, the contact node and, for move or copy, the target group.
	 */
	protected static final String PROP_CLIENT					= "ExternalClient";
	protected static final String PROP_NODE						= "PeerNode";
	protected static final String GROUP_NODE					= "PeerGroup";

	/**
	 * Menu ids are grouped by target: 1 to 10 act on the account, 20 to 22 on a group, 30 to 37 on
	 * a contact; ids must stay below MID_STATE_BASE or performMenuAction treats them as state
	 * changes.
	 */
	public static final int MID_CONNECT							= 1;
	public static final int MID_DISCONNECT						= 2;
	public static final int MID_ADD_FRIEND						= 3;
	public static final int MID_AUTHORIZATION					= 4;
	public static final int MID_MANAGE_PRIVACY					= 5;
	public static final int MID_PROPERTIES						= 6;
	public static final int MID_RECEIVE							= 7;
	public static final int MID_REMOVE							= 8;
	public static final int MID_BLOCK							= 9;
	public static final int MID_UNBLOCK							= 10;

	public static final int MID_ADD_GROUP						= 20;
	public static final int MID_REMOVE_GROUP					= 21;
	public static final int MID_RENAME_GROUP					= 22;

	public static final int MID_CONTACT_CENTER					= 30;
	public static final int MID_REMOVE_CONTACT					= 31;
	public static final int MID_RENAME_CONTACT					= 32;
	public static final int MID_MOVE_TO_GROUP					= 33;
	public static final int MID_COPY_TO_GROUP					= 34;
	public static final int MID_CONTACT_PROPERTIES				= 35;
	public static final int MID_CONTACT_RECEIVE					= 36;
	public static final int MID_TRANSFER_FOLDER					= 37;

	/**
	 * Status items use this base plus a state number, so id 1003 becomes setState(3) in
	 * performMenuAction.
	 */
	public static final int MID_STATE_BASE						= 1000;

	private ExternalClientManager								parent;

	/**
	 * Static, so every handler instance shares one authorization window and one authorization
	 * view.
	 */
	protected static Authorization								authorization			= null;
	protected static AuthorizationView							authorizationView		= null;

	public ToolEventHandler(ExternalClientManager parent) {

		this.parent = parent;

	}

	public void mouseMoved(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	/**
	 * Both press and release are checked because Swing reports the popup trigger on press on some
	 * platforms and on release on others.
	 */
	public void mousePressed(MouseEvent e) { checkPopup(e); }
	public void mouseReleased(MouseEvent e) { checkPopup(e); }

	/**
	 * Requires the component to carry an Integer "ProtocolValue" and a String "Username"; the
	 * casts throw if either is of another type, and a missing protocol value fails on intValue.
	 */
	private ExternalClient getClient(MouseEvent e) {

		JComponent comp							= (JComponent)e.getComponent();

		int protocol							= ((Integer)comp.getClientProperty("ProtocolValue")).intValue();
		String username							= (String)comp.getClientProperty("Username");

		return parent.find(protocol, username);

	}

	/**
	 * A double-click runs activation only when there are queued server messages and the connection
	 * state is not 1; in every other case any left click, including a single one, opens the
	 * account properties.
	 */
	public void mouseClicked(MouseEvent e) {

		if(SwingUtilities.isLeftMouseButton(e) == false) {
			return;
		}

		ExternalClient client					= getClient(e);

		if(client != null && client.getConnectHandler().isConnected() != 1 && client.serverMessageList.size() > 0) {

			if(e.getClickCount() == 2) {
				handleActivation(client);
			}

		} else {

			showProperties(null, client);

		}

	}

	/**
	 * Hands the account to the protocol icon container's transfer handler as a MOVE drag, so that
	 * container must have an AccountTransferHandler installed or the cast fails.
	 */
	public void mouseDragged(MouseEvent e) {

		if(SwingUtilities.isLeftMouseButton(e) == false) {
			return;
		}

		ExternalClient client					= getClient(e);
		JComponent comp							= parent.getProtocolIconContainer();

		((AccountTransferHandler)comp.getTransferHandler()).exportAsDrag(client, comp, e, TransferHandler.MOVE);

	}

	private void checkPopup(MouseEvent e) {

		if(e.isPopupTrigger()) {
			doContextMenu(e);
		}

	}

	/**
	 * Returns null rather than an empty popup when the client supports none of the group actions,
	 * so callers must check before showing it.
	 */
	protected SkinPopupMenu buildGroupMenu(ContactListParameters params, ExternalClient client, PeerNodeWrapper node) {

		SkinMenu menu							= parent.getAPI().skin.getSkin().skinMenu;
		SkinPopupMenu popup						= new SkinPopupMenu();

		menu.initializePopup(popup);

		if(client.hasUserAdd()) {

			InstanceMenuItem item				= client.constructMenuItem("Menu.Protocol.Server.Add.Friend",		"???",	popup,	MID_ADD_FRIEND, node);

			// The translated label holds a %1 placeholder that is filled with the protocol name.
			item.setText(Toolbox.replaceAll(item.getText(), "%1", client.getProtocolName()));

		}

		if(client.hasGroupAdd() && params != null && params.isMenuCreateGroup()) {
			client.constructMenuItem("Menu.Protocol.Server.Add.Group",		"???",	popup,	MID_ADD_GROUP);
			menu.addSeparator(popup);
		}

		// The default group can be neither removed nor renamed, and any group can be removed only
		// when it has no children.
		if(client.isDefaultGroup(node.getName()) == false) {

			if(client.hasGroupRemove() && node.getChildCount() == 0) {
				client.constructMenuItem("Menu.Protocol.Server.Remove.Group",	"???",	popup,	MID_REMOVE_GROUP, node);
			}

			if(client.hasGroupRename() && params != null && params.isMenuRename()) {
				client.constructMenuItem("Menu.Protocol.Server.Rename.Group",	"???",	popup,	MID_RENAME_GROUP, node);
			}

		}

		return popup.getComponentCount() != 0 ? popup : null;

	}

	/**
	 * Always returns a popup, since Properties is added unconditionally; a connection state of 0
	 * counts as connected and selects the full item set, any other state offers only Connect.
	 */
	protected SkinPopupMenu buildAccountMenu(ContactListParameters params, ExternalClient client) {

		SkinMenu menu							= parent.getAPI().skin.getSkin().skinMenu;
		SkinPopupMenu popup						= new SkinPopupMenu();

		menu.initializePopup(popup);

		boolean connected						= client.getConnectHandler().isConnected() == 0;

		if(connected) {

			menu.addSeparator(popup);

			if(client.hasUserAdd()) {

				InstanceMenuItem item				= client.constructMenuItem("Menu.Protocol.Server.Add.Friend",		"???",	popup,	MID_ADD_FRIEND);

				item.setText(Toolbox.replaceAll(item.getText(), "%1", client.getProtocolName()));

			}

			if(client.hasGroupAdd() && params != null && params.isMenuCreateGroup()) {
				client.constructMenuItem("Menu.Protocol.Server.Add.Group",	"???",	popup,	MID_ADD_GROUP);
			}

			if(client.hasUserAdd() || client.hasGroupAdd()) {
				menu.addSeparator(popup);
			}

			// The status submenu is filled by the client; its items are expected to use ids at or
			// above MID_STATE_BASE.
			InstanceMenu imenu					= menu.constructMenu("Menu.Protocol.Server.Status",			"???");

			client.attachStateMenu(imenu);
			popup.add(imenu);
			menu.addSeparator(popup);

			if(client.hasPrivacy()) {
				client.constructMenuItem("Menu.Protocol.Privacy.Permissions",	"???",	popup,	MID_MANAGE_PRIVACY);
			}

			if(client.hasUserAdd()) {
				client.constructMenuItem("Menu.Protocol.Server.Authorization",	"???",	popup,	MID_AUTHORIZATION);
			}

			if(client.hasPrivacy() || client.hasUserAdd()) {
				menu.addSeparator(popup);
			}

			// Receive appears only while server messages are queued, matching what
			// handleActivation can process.
			if(client.serverMessageList.size() > 0) {
				client.constructMenuItem("Menu.Protocol.Server.Receive",		"???",	popup,	MID_RECEIVE);
				menu.addSeparator(popup);
			}

			client.constructMenuItem("Menu.Protocol.Server.Disconnect",			"???",	popup,	MID_DISCONNECT);

		} else {
			client.constructMenuItem("Menu.Protocol.Server.Connect",			"???",	popup,	MID_CONNECT);
		}

		// Delete is left out only when the connection state is 2.
		if(client.getConnectHandler().isConnected() != 2) {
			client.constructMenuItem("Menu.Protocol.Server.Delete",				"???",	popup,	MID_REMOVE);
		}

		// A separator goes before Properties only when something precedes it, so a lone Properties
		// item is not preceded by a separator.
		if(menu.countMenuItems(popup) > 0) {
			menu.addSeparator(popup);
		}

		client.constructMenuItem("Menu.Protocol.Server.Properties",				"???",	popup,	MID_PROPERTIES);

		return popup;

	}

	/**
	 * Fills a submenu with one item per visible sibling group under the target's container, or
	 * adds nothing when the target has no container. Each item is built for the target contact and
	 * tagged with its group under GROUP_NODE, which actionPerformed passes on as the destination.
	 */
	private void buildGroups(ExternalClient client, InstanceMenu menu, int MID, PeerNodeWrapper target) {

		PeerNodeWrapper container				= target.getContainer();

		if(container == null) {
			return;
		}

		InstanceMenuItem mitem					= null;
		PeerNodeWrapper[] list					= container.getChildren();
		PeerNodeWrapper node					= null;
		String name								= null;

		for(int i = 0; i < list.length; i++) {

			node								= list[i];

			if(node.isVisible() == false) {
				continue;
			}

			mitem								= client.constructMenuItem("Menu.Friend.Group.Item", "???", menu, MID, target);
			mitem.putClientProperty(GROUP_NODE, node);

			name								= node.getName();

			// The default group is shown under the skin's "group.node.root" label instead of its
			// raw name.
			if(client.isDefaultGroup(name)) {
				name							= parent.getAPI().skin.getSkin().findStringTableEntry("group.node.root");
			}

			mitem.setText(name);

		}

	}

	/**
	 * Built for a contact node; Receive is offered only while the node has pending events, and
	 * Block or Unblock is chosen by whether the contact's subscriber identifier is currently
	 * blocked.
	 */
	protected SkinPopupMenu buildContactMenu(ContactListParameters params, ExternalClient client, PeerNodeWrapper node) {

		SkinMenu menu							= parent.getAPI().skin.getSkin().skinMenu;
		SkinPopupMenu popup						= new SkinPopupMenu();

		menu.initializePopup(popup);

		if(node.getEvents().length > 0) {
			client.constructMenuItem("Menu.Friend.Receive", "???", popup, MID_CONTACT_RECEIVE, node);
		}

		client.constructMenuItem("Menu.Friend.External.Message", "???", popup, MID_CONTACT_CENTER, node);
		client.constructMenuItem("Menu.Friend.External.File.Folder", "???", popup, MID_TRANSFER_FOLDER, node);

		menu.addSeparator(popup);

		if(client.hasUserRemove()) {
			client.constructMenuItem("Menu.Friend.Remove", "???", popup, MID_REMOVE_CONTACT, node);
		}

		if(client.hasUserRename() && params != null && params.isMenuRename()) {
			client.constructMenuItem("Menu.Friend.Rename", "???", popup, MID_RENAME_CONTACT, node);
		}

		if(client.hasUserRemove() || client.hasUserRename()) {
			menu.addSeparator(popup);
		}

		if(client.hasPrivacy()) {

			InstanceMenu privacyMenu			= menu.constructMenu("Menu.Protocol.Privacy", "???");

			if(client.isBlocked(node.getPeerNodeSubscriber().getIdentifier())) {
				client.constructMenuItem("Menu.Protocol.Privacy.Unblock", "???", privacyMenu, MID_UNBLOCK, node);
			} else {
				client.constructMenuItem("Menu.Protocol.Privacy.Block", "???", privacyMenu, MID_BLOCK, node);
			}

			menu.addSeparator(privacyMenu);
			client.constructMenuItem("Menu.Protocol.Privacy.Permissions", "???", privacyMenu, MID_MANAGE_PRIVACY);
			popup.add(privacyMenu);

		}

		if(client.hasUserMove()) {

			InstanceMenu moveToMenu				= menu.constructMenu("Menu.Friend.MoveTo", "???");

			buildGroups(client, moveToMenu, MID_MOVE_TO_GROUP, node);
			popup.add(moveToMenu);

			// Copy is nested under move support, so a client with copy but no move never shows
			// Copy To; it also needs the node to be known.
			if(client.hasUserCopy() && node.isKnown()) {

				InstanceMenu copyToMenu			= menu.constructMenu("Menu.Friend.CopyTo", "???");

				buildGroups(client, copyToMenu, MID_COPY_TO_GROUP, node);
				popup.add(copyToMenu);

			}

			menu.addSeparator(popup);

		}

		client.constructMenuItem("Menu.Friend.Properties", "???", popup, MID_CONTACT_PROPERTIES, node);

		return popup;

	}

	/**
	 * Only the account menu is shown here, with no list parameters, so group-creation items never
	 * appear in it; any exception while building or showing the menu is printed and the click
	 * otherwise ignored.
	 */
	private void doContextMenu(MouseEvent e) {

		try {

			ExternalClient client					= getClient(e);
			SkinPopupMenu popup						= buildAccountMenu(null, client);

			if(popup != null && e.getComponent().isVisible()) {

				// MenuHost ties the popup to the clicked component before it is shown.
				new MenuHost((JComponent)e.getComponent(), popup);
				popup.show(e.getComponent(), e.getX(), e.getY());

			}

		} catch(Exception ex) {
			ex.printStackTrace();
		}


	}

	public void showProperties(JFrame frame, ExternalClient client) {

		new Account(parent, frame, client, true).show();

	}

	public static void showAddFriend(JFrame frame, ExternalClientManager parent, ExternalClient client, String group) {

		new AddFriend(parent, frame).show(client, group);

	}

	/**
	 * Reuses the shared window while it is visible and creates a new one when none exists or the
	 * old one is hidden; nothing happens for clients without user-add support.
	 */
	protected static void showAuthorization(ExternalClient client) {

		if(client.hasUserAdd()) {

			if(authorization == null || !authorization.isVisible()) {
				authorization			= new Authorization(client.getAPI());
			}

			authorization.show(client);

		}
	}

	/**
	 * Same reuse rule as showAuthorization, applied to the shared authorization view.
	 */
	protected static void showAuthorizationView(ExternalClient client, AuthorizationReceived auth) {

		if(client.hasUserAdd()) {

			if(authorizationView == null || !authorizationView.isVisible()) {
				authorizationView		= new AuthorizationView(client.getAPI().skin);
			}

			authorizationView.show(client, auth);

		}

	}

	/**
	 * Processes queued server messages oldest first, one per call; with an empty queue it falls
	 * back to the account properties dialog.
	 */
	protected void handleActivation(ExternalClient client) {

		if(client.serverMessageList.size() == 0) {
			performMenuAction(MID_PROPERTIES, client, null, null);
		} else {

			ServerMessage msg				= client.serverMessageList.get(0);

			// The message leaves the queue before process runs, so the list no longer holds it
			// during processing.
			client.serverMessageList.remove(msg);
			msg.process();

		}

	}

	/**
	 * Returns the index of the chosen button; continue is option 0 and cancel option 1, and
	 * performMenuAction treats only 0 as confirmation. Name fills %1 in both body and title, the
	 * protocol fills %2 in the body.
	 */
	public int confirmRemove(String name, String proto) {

		String[] options						= {
													parent.getAPI().skin.getSkin().findStringTableEntry("alert.continue"),
													parent.getAPI().skin.getSkin().findStringTableEntry("alert.cancel")
												};

		String body								= parent.getAPI().skin.getSkin().findStringTableEntry("protocol.acct.remove.alert");
		body									= Toolbox.replaceAll(body, "%1", name);
		body									= Toolbox.replaceAll(body, "%2", proto);

		String title							= parent.getAPI().skin.getSkin().findStringTableEntry("protocol.acct.remove.title");
		title									= Toolbox.replaceAll(title, "%1", name);

		return parent.getAPI().doAlertDialog(

													parent.getAPI().skin.getFrame(0),
													Skin.findImage("Common.Warning"),
													"notify",
													body,
													title,
													options,
													1

												);

	}

	/**
	 * Node-based ids need a non-null node, and move or copy also need a non-null group;
	 * account-level ids are called with null for both.
	 */
	public void performMenuAction(int id, final ExternalClient client, PeerNodeWrapper node, PeerNodeWrapper group) {

		if(id >= MID_STATE_BASE) {

			client.setState(id - MID_STATE_BASE, null);
			return;

		}

		switch(id) {

			case MID_RECEIVE:
				handleActivation(client);
				break;

			case MID_REMOVE:

				if(confirmRemove(client.getDisplayName(), client.getProtocolName()) == 0) {

					// Removal runs as a background task, after confirmation, so the calling thread
					// returns before the account is removed from the manager.
					new BackgroundTask("Remove Account", true) {

						public void performTask() {
							ToolEventHandler.this.parent.remove(client.getProtocol(), client.getUsername());
						}

					}.start();

				}

				break;

			case MID_CONNECT:
				client.getConnectHandler().connect(null);
				break;

			case MID_DISCONNECT:
				client.getConnectHandler().disconnect(null);
				break;

			case MID_PROPERTIES:
				showProperties(null, client);
				break;

			// A contact node is replaced by its group so the dialog can preselect that group by
			// name; with no node, null is passed and the dialog gets no group.
			case MID_ADD_FRIEND:

				if(node != null) {
					node						= node.getGroup();
				}

				showAddFriend(null, parent, client, node == null ? null : node.getName());
				break;

			case MID_AUTHORIZATION:
				showAuthorization(client);
				break;

			case MID_MANAGE_PRIVACY:
				parent.getAPI().managePrivacyList(client.getNode());
				break;

			case MID_ADD_GROUP:
				client.getGroupHandler().addGroup(true);
				break;

			case MID_REMOVE_GROUP:
				client.getGroupHandler().removeGroup(node.getName());
				break;

			case MID_RENAME_GROUP:
				node.triggerRename();
				break;

			case MID_BLOCK:
				client.addBlock(node.getPeerNodeSubscriber().getIdentifier());
				break;

			case MID_UNBLOCK:
				client.removeBlock(node.getPeerNodeSubscriber().getIdentifier());
				break;

			case MID_REMOVE_CONTACT:
				client.removeFriend(node.getUID(), node.getGroup().getName());
				break;

			case MID_RENAME_CONTACT:
				node.triggerRename();
				break;

			case MID_CONTACT_CENTER:

				// Looks up a registered peer node menu by name and skips the action silently when
				// none is registered.
				PeerNodeMenu menu				= parent.getAPI().getPeerNodeMenu("Instant Message");

				if(menu != null) {
					menu.actionPerformed(node.getUID(), "perform");
				}

				break;

			case MID_CONTACT_PROPERTIES:
				parent.getAPI().showPeerProperties(node.getUID());
				break;

			// One case serves both ids; the last argument is true only for copy, so the contact
			// keeps its current group in that case.
			case MID_COPY_TO_GROUP:
			case MID_MOVE_TO_GROUP:
				client.moveToGroup(node, group.getName(), id == MID_COPY_TO_GROUP);
				break;

			case MID_CONTACT_RECEIVE:
				node.activateNextEvent();
				break;

			case MID_TRANSFER_FOLDER:
				PeerNodeMenu fileMenu = parent.getAPI().getPeerNodeMenu("File Transfer");

				if(fileMenu != null) {
					fileMenu.getPeerNodeAPI().perform(new Object[] { "explore", node.getUID() });
				}
				break;

		}

	}

	/**
	 * Recovers everything performMenuAction needs from the item itself: the id from the skin menu
	 * and the client, node and group from client properties, any of which may be null if the item
	 * was built without it.
	 */
	public void actionPerformed(ActionEvent e) {

		InstanceMenuItem item			= (InstanceMenuItem)e.getSource();

		int id							= parent.getAPI().skin.getSkin().skinMenu.getMenuItemID(item);
		ExternalClient client			= (ExternalClient)item.getClientProperty(PROP_CLIENT);
		PeerNodeWrapper node			= (PeerNodeWrapper)item.getClientProperty(PROP_NODE);
		PeerNodeWrapper group			= (PeerNodeWrapper)item.getClientProperty(GROUP_NODE);

		performMenuAction(id, client, node, group);

	}

}
