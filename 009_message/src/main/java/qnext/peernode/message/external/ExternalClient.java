package qnext.peernode.message.external;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IClientListener;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.EIMKeyProp;
import com.zalrelix.eim.IEIMPropChange;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMFactoryClient;
import com.zalrelix.eim.model.EIMMessage;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.sax.Utility;
import com.zalrelix.skin.InstanceMenu;
import com.zalrelix.skin.InstanceMenuItem;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;

import qnext.client.redirect.RedirectEIM;
import qnext.peernode.message.ConfigParams;
import qnext.peernode.message.Constants;
import qnext.peernode.message.InstantMessageCenter;
import qnext.peernode.message.MessageNode;
import qnext.peernode.message.MessageWrapper;
import qnext.peernode.message.Subscriber;
import qnext.services.ContactListParameters;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerBlock;
import qnext.services.peernode.PeerNodeWrapper;
import qnext.services.peernode.ProtocolSubscriber;

/**
 * One external IM account. It holds the 005_eim IClient of the account, listens to it, and shows
 * the account in the contact list as a protocol node whose groups and friends follow the
 * account's contact list. The work is split over handlers: connection (ExternalClientConnect),
 * incoming messages (ExternalClientMessage), groups (ExternalClientGroups), contacts
 * (ExternalClientContact), server errors (ExternalClientAdmin) and file transfer
 * (ExternalClientFileHandler). Each network supplies its states, icons and menus in a subclass.
 */
public abstract class ExternalClient implements ClientSubscriber, ProtocolSubscriber, Subscriber, IClientListener {

	/** Chat text limit used when the network names none. */
	private static final int DEFAULT_TEXT_LIMIT = 8192;

	protected ExternalClientManager parent;
	protected IClient client = null;
	protected PeerNodeWrapper node = null;
	protected ServerMessageList serverMessageList;
	protected final List<AuthorizationReceived> authorizationReceivedList = Collections.synchronizedList(new ArrayList<AuthorizationReceived>());
	/** Names this account asked for authorization and has no answer from yet. */
	protected final List<String> authorizationSentList = Collections.synchronizedList(new ArrayList<String>());

	private ProtocolDescription description;
	private InstanceToolIcon toolButton = null;
	private boolean closed = false;

	private final ExternalClientConnect connectHandler;
	private final ExternalClientMessage messageHandler;
	private final ExternalClientGroups groupHandler;
	private final ExternalClientContact contactHandler;
	private final ExternalClientAdmin adminHandler;
	private final ExternalFriendList friendsList;
	private final ExternalClientFileHandler fileHandler;
	private final ExternalClientFileSessionInvitation fileSessionInvitation;

	/**
	 * With encoded set, the description's password is in the stored (encrypted) form of the
	 * server and the configuration, and is decoded here.
	 */
	protected ExternalClient(ExternalClientManager parent, ProtocolDescription description, boolean encoded) {
		this.parent = parent;
		this.description = description;
		if (encoded)
			description.password = RedirectEIM.decryptPassword(description.password, description.username, description.protocol);
		connectHandler = new ExternalClientConnect(this);
		messageHandler = new ExternalClientMessage(this);
		groupHandler = new ExternalClientGroups(this);
		contactHandler = new ExternalClientContact(this);
		adminHandler = new ExternalClientAdmin(this);
		friendsList = new ExternalFriendList(this);
		fileHandler = new ExternalClientFileHandler(this);
		fileSessionInvitation = new ExternalClientFileSessionInvitation(this);
		serverMessageList = new ServerMessageList(this);
		setClient(this);
	}

	/******************************************************** Network Object */

	public abstract int getProtocol();

	protected abstract String getServerStateString();

	protected abstract String getUserStateString(int state);

	protected abstract void attachStateMenu(InstanceMenu menu);

	protected abstract ImageIcon getStateIcon(int state);

	/**
	 * Account icon for the connection state; the networks use this for the connecting state.
	 */
	protected ImageIcon getServerStateIcon() {
		return ExternalClientStatics.getServerIcon(getProtocol(), getSubProtocol(), connectHandler.isConnected());
	}

	/**
	 * The name a message or file came from, as the friends list knows it.
	 */
	protected String getSender(String base) {
		return base;
	}

	protected String preprocessIncomingMessage(String msg) {
		return msg;
	}

	protected String preprocessOutgoingMessage(String msg) {
		return msg;
	}

	/**
	 * True when the chat window may send and show styled text for this network.
	 */
	public boolean hasRichText() {
		return client.getCaps().isSupported(IEIMCaps.Cap.RtfGeneral) || client.getCaps().isSupported(IEIMCaps.Cap.RtfFull);
	}

	/**
	 * True when the network takes one style for a whole message rather than styled runs.
	 */
	public boolean hasUniformRichText() {
		return !client.getCaps().isSupported(IEIMCaps.Cap.RtfFull);
	}

	/****************************************************** Accessor Object */

	protected ExternalClientManager getManager() { return parent; }

	protected PeerMenuAPI getAPI() { return parent.getAPI(); }

	public IClient getClient() { return client; }

	/**
	 * Makes a new IClient for the account with the given listener; a client that lost its
	 * connection is replaced this way before it connects again.
	 */
	protected void setClient(IClientListener listener) {
		if (client != null)
			{
			client.removeListener(this);
			client.removeFileTransferInvitationListener(fileSessionInvitation);
			}
		client = EIMFactoryClient.getInstance().createClient(
				new EIMClientIdentAuth(null, description.protocol, null, description.username, description.password, description.resource), listener, null);
		client.addFileTransferInvitationListener(fileSessionInvitation);
	}

	protected ProtocolDescription getDescription() { return description; }

	protected ExternalClientConnect getConnectHandler() { return connectHandler; }

	protected ExternalClientGroups getGroupHandler() { return groupHandler; }

	protected ExternalClientContact getContactHandler() { return contactHandler; }

	protected ExternalClientAdmin getAdminHandler() { return adminHandler; }

	protected ExternalFriendList getFriendsList() { return friendsList; }

	protected ExternalClientFileSessionInvitation getExternalClientFileSessionInvitation() { return fileSessionInvitation; }

	public ExternalFileHandler getFileHandler(int type) { return fileHandler; }

	public PeerNodeWrapper getNode() { return node; }

	protected void setNode(PeerNodeWrapper node) { this.node = node; }

	protected InstanceToolIcon getToolButton() { return toolButton; }

	protected void setToolButton(InstanceToolIcon icon) { toolButton = icon; }

	public String getUsername() { return description.username; }

	protected String getPassword() { return description.password; }

	/**
	 * A changed password is used from the next connection on.
	 */
	protected void setNewPassword(String password) {
		description.password = password;
		setClient(this);
	}

	public boolean getAutoConnect() { return description.autoConnect; }

	public void setAutoConnect(boolean autoConnect) { description.autoConnect = autoConnect; }

	public boolean getReconnect() { return description.reconnect; }

	public void setReconnect(boolean reconnect) { description.reconnect = reconnect; }

	protected boolean isClosed() { return closed; }

	public int getSubProtocol() { return description.subtype; }

	public String getProtocolName() { return ExternalClientStatics.getProtocolName(getProtocol(), getSubProtocol()); }

	public String getClientName() { return getProtocolName() + ":" + getUsername(); }

	public String getDisplayName() { return getUsername(); }

	public String getIdentifier() { return getUsername(); }

	public ImageIcon getProtocolIcon() { return ExternalClientStatics.getProtocolIcon(getProtocol(), getSubProtocol()); }

	/**
	 * The protocol icon at twice its size.
	 */
	public ImageIcon getProtocolLargeIcon() {
		ImageIcon icon = getProtocolIcon();
		if (icon == null)
			return null;
		return new ImageIcon(icon.getImage().getScaledInstance(icon.getIconWidth() * 2, icon.getIconHeight() * 2, java.awt.Image.SCALE_SMOOTH));
	}

	public boolean isOnline() { return client != null && client.isOnline(); }

	public String toString() { return getClientName(); }

	/** Instance data keys of this account's received and sent authorizations and server messages. */
	protected String getAuthRecTag() { return "External:Protocol:Auth:Received:" + getClientName(); }

	protected String getAuthSentTag() { return "External:Protocol:Auth:Sent:" + getClientName(); }

	protected String getServerEventTag() { return "External:Protocol:Server:Event:" + getClientName(); }

	/**
	 * True for the group the network puts contacts in when none is named.
	 */
	protected boolean isDefaultGroup(String name) {
		IContactList list = client.getContactList();
		return name != null && list != null && list.isGroupDefault(name);
	}

	/****************************************************** Capability Object */

	private boolean isSupported(IEIMCaps.Cap cap) {
		return client != null && client.getCaps() != null && client.getCaps().isSupported(cap);
	}

	public boolean supportsContactInMultipleGroups() { return isSupported(IEIMCaps.Cap.UserInMultipleGroup); }

	public boolean hasGroupAdd() { return isSupported(IEIMCaps.Cap.GroupAdd); }

	public boolean hasGroupRemove() { return isSupported(IEIMCaps.Cap.GroupRemove); }

	public boolean hasGroupRename() { return isSupported(IEIMCaps.Cap.GroupRename); }

	public boolean hasUserMove() { return isSupported(IEIMCaps.Cap.UserMove); }

	public boolean hasUserCopy() { return isSupported(IEIMCaps.Cap.UserCopy); }

	public boolean hasUserAdd() { return isSupported(IEIMCaps.Cap.UserAdd); }

	public boolean hasUserRemove() { return isSupported(IEIMCaps.Cap.UserRemove); }

	/**
	 * Contacts are renamed by setting their nick name, where the network lets it be set.
	 */
	public boolean hasUserRename() {
		return client != null && client.getCaps() != null && client.getCaps().isSupportedPropKey(IEIMCaps.ACTION_PROP_CONTACT_SET, EIMKeyProp.NAME_NICK);
	}

	public boolean hasGroupTextChat() { return isSupported(IEIMCaps.Cap.Conference); }

	public boolean hasSetAvatar() { return isSupported(IEIMCaps.Cap.SetPicture); }

	public boolean hasPrivacy() { return isSupported(IEIMCaps.Cap.DenyList); }

	/****************************************************** Life Object */

	/**
	 * Restores the account's saved authorizations and server messages. Connecting is left to
	 * autoConnect or to the caller, so a dialog that connects to check the account is not
	 * refused by a connection already under way.
	 */
	public void initialize() {
		Object rec = getAPI().getInstanceData(getAuthRecTag());
		if (rec instanceof Object[])
			{
			Object[] list = (Object[])rec;
			for (int i = 0; i < list.length; i++)
				if (list[i] instanceof AuthorizationReceived)
					authorizationReceivedList.add((AuthorizationReceived)list[i]);
			}
		Object sent = getAPI().getInstanceData(getAuthSentTag());
		if (sent instanceof Object[])
			{
			Object[] list = (Object[])sent;
			for (int i = 0; i < list.length; i++)
				if (list[i] instanceof String)
					authorizationSentList.add((String)list[i]);
			}
		Object events = getAPI().getInstanceData(getServerEventTag());
		if (events instanceof byte[])
			serverMessageList.add((byte[])events);
		parent.setClientConnection(this);
	}

	protected void autoConnect() {
		if (getAutoConnect() && !isClosed() && connectHandler.isConnected() == ExternalClientConnect.NOT_CONNECTED)
			connectHandler.connect(null);
	}

	/**
	 * Saves the authorizations and server messages, and ends the connection for good.
	 */
	protected void close() {
		closed = true;
		getAPI().setInstanceData(getAuthRecTag(), authorizationReceivedList.toArray(), true);
		getAPI().setInstanceData(getAuthSentTag(), authorizationSentList.toArray(), true);
		getAPI().setInstanceData(getServerEventTag(), serverMessageList.getProxyObject(), true);
		serverMessageList.close();
		connectHandler.endReconnect();
		if (client != null && client.isOnline())
			connectHandler.disconnect(null);
	}

	/****************************************************** State Object */

	/**
	 * Sets the account's state; a null message keeps the last one. The state is kept in the
	 * description so the next connection restores it.
	 */
	public void setState(final int state, String msg) {
		final String text = (msg != null) ? msg : description.lastStateMessage;
		description.lastState = state;
		description.lastStateMessage = text;
		if (!isOnline())
			return;
		new BackgroundTask("EIM set state", true) {
			public void performTask() {
				try {
					client.setStatus(state, text);
				} catch (Exception e) {
					e.printStackTrace();
				}
				parent.setClientConnection(ExternalClient.this);
				if (node != null)
					node.update();
			}
		}.start();
	}

	/**
	 * Icon of a friend's state; blocked friends show their state like any other.
	 */
	protected ImageIcon getStateIcon(String identifier, int state) {
		return getStateIcon(state);
	}

	/**
	 * Sends the local user's avatar to the network.
	 */
	protected void updateLocalAvatar() {
		if (!hasSetAvatar())
			return;
		Icon avatar = getAPI().getPeerAvatar(getAPI().getClientThreadID(), 2);
		if (avatar == null)
			return;
		try {
			client.setAvatar(avatar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/****************************************************** Menu Object */

	protected InstanceMenuItem constructMenuItem(String key, String def, JComponent menu, int id, PeerNodeWrapper node) {
		InstanceMenuItem item = getAPI().skin.getSkin().skinMenu.constructMenuItem(key, def, parent.getEventHandler(), menu, id);
		item.putClientProperty(ToolEventHandler.PROP_CLIENT, this);
		if (node != null)
			item.putClientProperty(ToolEventHandler.PROP_NODE, node);
		return item;
	}

	protected InstanceMenuItem constructMenuItem(String key, String def, JComponent menu, int id) {
		return constructMenuItem(key, def, menu, id, null);
	}

	/**
	 * A state item; the current state of a connected account is shown checked.
	 */
	protected InstanceMenuItem constructStateMenuItem(String key, String def, InstanceMenu menu, int id) {
		InstanceMenuItem item = constructMenuItem(key, def, menu, id);
		item.setState(isOnline() && client.getStatus() == id - ToolEventHandler.MID_STATE_BASE);
		return item;
	}

	public SkinPopupMenu getAccountMenu(ContactListParameters params) {
		return parent.getEventHandler().buildAccountMenu(params, this);
	}

	public SkinPopupMenu getGroupMenu(ContactListParameters params, PeerNodeWrapper group) {
		return parent.getEventHandler().buildGroupMenu(params, this, group);
	}

	public SkinPopupMenu getContactMenu(ContactListParameters params, PeerNodeWrapper contact) {
		return parent.getEventHandler().buildContactMenu(params, this, contact);
	}

	public void showAddFriend(JFrame frame, String group) {
		ToolEventHandler.showAddFriend(frame, parent, this, group);
	}

	/****************************************************** Contact Object */

	protected ExternalFriend convertNameToFriend(String name) {
		return friendsList.find(getSender(name));
	}

	/**
	 * Adds a contact to a group of the account's list (without one to the default group, where the
	 * network's list has none to a new group); a group that does not exist yet is made
	 * first and the contact follows once the network reports it. With requestAuth set, the message
	 * goes with the add, through which the network asks the contact (ICQ on the server's
	 * "authorization required", Yahoo with the ADDBUDDY, XMPP by its subscription).
	 */
	protected void addContact(final String user, final String group, final String message, final boolean requestAuth) {
		new BackgroundTask("EIM add contact", true) {
			public void performTask() {
				try {
					String target = (group != null) ? group : groupHandler.getDefaultGroup();
					if (target == null)
						target = getAPI().skin.getSkin().findStringTableEntry("friend.new.group");
					if (target != null && !groupHandler.findGroup(target)) {
						groupHandler.addPendingUser(target, user);
						client.getManipulatorContact(IContactList.CONTACT_LIST).addGroup(target);
						return;
					}
					client.getManipulatorContact(IContactList.CONTACT_LIST).addContactToList(user, null, target, requestAuth ? message : null);
					if (requestAuth && isSupported(IEIMCaps.Cap.Auth) && !authorizationSentList.contains(user))
						authorizationSentList.add(user);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void moveToGroup(final PeerNodeWrapper wrapper, final String group, final boolean copy) {
		final String name = wrapper.getPeerNodeSubscriber().getIdentifier();
		final String oldGroup = wrapper.getParent() != null ? wrapper.getParent().getName() : null;
		new BackgroundTask("EIM move contact", true) {
			public void performTask() {
				try {
					if (copy)
						client.getManipulatorContact(IContactList.CONTACT_LIST).copyContact(name, group);
					else
						client.getManipulatorContact(IContactList.CONTACT_LIST).moveContact(name, oldGroup, group);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Removes the friend of the node from the given group of the server list.
	 */
	public void removeFriend(int UID, final String group) {
		PeerNodeWrapper friendNode = getAPI().getNode(UID);
		if (friendNode == null || friendNode.getPeerNodeSubscriber() == null)
			return;
		final String name = friendNode.getPeerNodeSubscriber().getIdentifier();
		new BackgroundTask("EIM remove contact", true) {
			public void performTask() {
				try {
					client.getManipulatorContact(IContactList.CONTACT_LIST).removeContact(name, group);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Gives a contact a new nick name on the server.
	 */
	public void renameFriend(final String name, final String newName) {
		new BackgroundTask("EIM rename contact", true) {
			public void performTask() {
				try {
					Map<String, String> props = new HashMap<String, String>();
					props.put(EIMKeyProp.NAME_NICK, newName);
					client.changePropertiesUser(name, props, IEIMPropChange.OPER_UPDATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void renameGroup(PeerNodeWrapper group, String newName) {
		groupHandler.renameGroup(group, newName);
	}

	public void removeGroup(String group) {
		groupHandler.removeGroup(group);
	}

	/**
	 * Answers a contact's authorization request and drops it from the account's lists; a granted
	 * request also adds the contact to the group given, if any.
	 */
	protected void answerAuthorization(final AuthorizationReceived auth, final boolean grant, final String group) {
		authorizationReceivedList.remove(auth);
		Object[] messages = new Object[serverMessageList.size()];
		for (int i = 0; i < messages.length; i++)
			messages[i] = serverMessageList.get(i);
		for (int i = 0; i < messages.length; i++)
			if (messages[i] instanceof AuthorizeMessage && auth.equals(((AuthorizeMessage)messages[i]).getAuthorization()))
				serverMessageList.remove((ServerMessage)messages[i]);
		new BackgroundTask("EIM authorization", true) {
			public void performTask() {
				try {
					client.sendMessage(new EIMMessage(grant ? IMessage.AUTH_ACCEPT : IMessage.AUTH_DECLINE, client.getName(), auth.getUser(), "", EIMManagerDate.getInstance().getNow()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		if (grant && group != null && !contactHandler.contactExists(auth.getUser()))
			addContact(auth.getUser(), group, null, false);
	}

	/****************************************************** Privacy Object */

	public boolean isBlocked(String name) {
		IContactList deny = (client != null) ? client.getDenyList() : null;
		if (deny == null || name == null)
			return false;
		IContact[] list = deny.getContacts();
		for (int i = 0; i < list.length; i++)
			if (name.equalsIgnoreCase(list[i].getName()))
				return true;
		return false;
	}

	public PeerBlock[] getBlockedContacts() {
		IContactList deny = (client != null) ? client.getDenyList() : null;
		if (deny == null)
			return new PeerBlock[0];
		IContact[] list = deny.getContacts();
		PeerBlock[] blocks = new PeerBlock[list.length];
		for (int i = 0; i < list.length; i++)
			blocks[i] = new PeerBlock(list[i].getName());
		return blocks;
	}

	public String getToolTip(PeerBlock block) {
		return block.getScreenName() + " (" + getProtocolName() + ")";
	}

	private boolean changeDenyList(String name, boolean add) {
		try {
			if (add)
				return client.getManipulatorContact(IContactList.DENY_LIST).addContactToList(name, null, null);
			return client.getManipulatorContact(IContactList.DENY_LIST).removeContact(name, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean addBlock(String name) {
		boolean done = changeDenyList(name, true);
		ExternalFriend friend = friendsList.find(name);
		if (friend != null)
			friend.getNode().update();
		return done;
	}

	public boolean removeBlock(String name) {
		boolean done = changeDenyList(name, false);
		ExternalFriend friend = friendsList.find(name);
		if (friend != null)
			friend.getNode().update();
		return done;
	}

	/****************************************************** Typing Object */

	/**
	 * Shows or clears the typing note in the chat window of the friend.
	 */
	protected void processTyping(String user, boolean typing) {
		ExternalFriend friend = friendsList.find(user);
		if (friend == null)
			return;
		MessageNode menu = (MessageNode)getAPI().getPeerNodeMenu("Instant Message");
		if (menu != null)
			menu.setTyping(friend.getNode(), typing);
	}

	/****************************************************** Subscriber Object */

	private ExternalFriend getFriend(int UID) {
		PeerNodeWrapper friendNode = getAPI().getNode(UID);
		if (friendNode == null || !(friendNode.getPeerNodeSubscriber() instanceof ExternalFriend))
			return null;
		return (ExternalFriend)friendNode.getPeerNodeSubscriber();
	}

	public void sendTyping(int UID, boolean state) {
		PeerNodeWrapper friendNode = getAPI().getNode(UID);
		if (friendNode != null && isOnline())
			new SendBackgroundMessage(client, friendNode, state ? IMessage.TYPING : IMessage.TYPING_OFF).start();
	}

	public void sendNudge(int UID) {
		PeerNodeWrapper friendNode = getAPI().getNode(UID);
		if (friendNode != null && isOnline() && hasNudge(UID))
			new SendBackgroundMessage(client, friendNode, IMessage.NUDGE).start();
	}

	public boolean hasNudge(int UID) { return isSupported(IEIMCaps.Cap.Nudge); }

	public int getLimit(int UID) {
		int limit = (client != null && client.getCaps() != null) ? client.getCaps().getLengthTextMax() : 0;
		return limit > 0 ? limit : DEFAULT_TEXT_LIMIT;
	}

	/**
	 * Sends the text to the friend of the node in the background; age and carbon copies are
	 * Qnext's own and have no meaning on other networks.
	 */
	public void sendMessage(int UID, String message, long age, boolean carbon, int carbonUID) {
		final ExternalFriend friend = getFriend(UID);
		if (friend == null)
			return;
		final String text = preprocessOutgoingMessage(message);
		new BackgroundTask("EIM send message", true) {
			public void performTask() {
				try {
					client.sendMessage(new EIMMessage(IMessage.IM, client.getName(), friend.getName(), text, EIMManagerDate.getInstance().getNow()));
				} catch (Exception e) {
					e.printStackTrace();
					// the network refused it or the connection is gone: a note in the contact's window
					Toolbox.invokeLater(new Runnable() {
						public void run() {
							MessageNode menu = (MessageNode)getAPI().getPeerNodeMenu("Instant Message");
							InstantMessageCenter center = (menu != null) ? menu.processInstantMessage(friend.getNode(), false) : null;
							if (center != null)
								center.postMessage(new MessageWrapper(getAPI().skin.getSkin().findStringTableEntry("im.error.send"),
										Constants.TYPE_NOTIFICATION, Constants.NOTIFICATION_SUBTYPE_INFO, 0, false, 0, null));
						}
					});
				}
			}
		}.start();
	}

	public String getTitle(int UID) {
		ExternalFriend friend = getFriend(UID);
		String title = getAPI().skin.getSkin().findStringTableEntry("im.external.title");
		title = com.zalrelix.utility.Toolbox.replaceAll(title, "%1", friend != null ? friend.getDisplayName() : Integer.toString(UID));
		title = com.zalrelix.utility.Toolbox.replaceAll(title, "%2", getProtocolName());
		return com.zalrelix.utility.Toolbox.replaceAll(title, "%3", getUsername());
	}

	public boolean getLogging(int UID) {
		ExternalFriend friend = getFriend(UID);
		return friend != null && friend.getLog();
	}

	public boolean getTimeDisplay(int UID) {
		ExternalFriend friend = getFriend(UID);
		return friend != null && friend.getTimeDisplay();
	}

	public void setLogging(int UID, boolean state) {
		ExternalFriend friend = getFriend(UID);
		if (friend != null)
			friend.setLog(state);
	}

	public void setTimeDisplay(int UID, boolean state) {
		ExternalFriend friend = getFriend(UID);
		if (friend != null)
			friend.setTimeDisplay(state);
	}

	public String getUniqueIdentifier(int UID) {
		ExternalFriend friend = getFriend(UID);
		return friend != null ? friend.getUniqueIdentifier() : Integer.toString(UID);
	}

	public boolean hasRichText(int UID) { return hasRichText(); }

	public boolean hasUniformRichText(int UID) { return hasUniformRichText(); }

	public boolean isSecure(int UID) { return description.useSecure; }

	/**
	 * Video, audio and games run over Qnext's own direct links, which a contact of another
	 * network doesn't have.
	 */
	public boolean hasVideo(int UID) { return false; }

	public boolean hasAudio(int UID) { return false; }

	public boolean hasGames(int UID) { return false; }

	public boolean hasTransfer(int UID) { return isSupported(IEIMCaps.Cap.FTMain); }

	public boolean getSendOnEnter(int UID) {
		MessageNode menu = (MessageNode)getAPI().getPeerNodeMenu("Instant Message");
		return menu == null || menu.getSendOnEnter();
	}

	public String getStatusMessage(int UID) {
		ExternalFriend friend = getFriend(UID);
		if (friend == null || !contactHandler.contactExists(friend.getName()))
			return null;
		String msg = contactHandler.getCustomAwayMessage(friend.getName());
		return msg.length() > 0 ? msg : null;
	}

	/****************************************************** Listener Object */

	public void connectionLost(IClient source, ReasonClose reason) {
		if (source == client)
			connectHandler.connectionLost(reason);
	}

	public void incomingContact(IClient source, IContact contact) {
		if (source == client)
			contactHandler.incomingContact(contact);
	}

	public void removedContact(IClient source, IContact contact) {
		if (source == client)
			contactHandler.removedContact(contact);
	}

	public void incomingGroupNotification(IClient source, int type, IGroup group) {
		if (source == client)
			groupHandler.incomingGroupNotification(type, group);
	}

	/**
	 * The account's own details, state or avatar changed.
	 */
	public void incomingOwnerNotification(IClient source, int type) {
		if (source == client)
			parent.setClientConnection(this);
	}

	public void incomingMessage(IClient source, IMessage msg) {
		if (source == client)
			messageHandler.incomingMessage(msg);
	}

	public void adminMessage(IClient source, IMessage msg) {
		if (source == client)
			adminHandler.adminMessage(msg);
	}

	/******************************************************** IO Object */

	/**
	 * Writes the account as one account ("protocol") element of the message node's configuration.
	 */
	protected void writeConfiguration(StringBuffer buffer) {
		buffer.append("<" + ConfigParams.tokenNames[ConfigParams.CLIENT] + ">");
		writeBaseConfiguration(buffer);
		buffer.append("</" + ConfigParams.tokenNames[ConfigParams.CLIENT] + ">");
	}

	/**
	 * The settings every network has; the password is written in its stored (encrypted) form.
	 */
	protected void writeBaseConfiguration(StringBuffer buffer) {
		writeElement(buffer, ConfigParams.PROTOCOL, Integer.toString(description.protocol));
		writeElement(buffer, ConfigParams.SUBTYPE, Integer.toString(description.subtype));
		writeElement(buffer, ConfigParams.USERNAME, Utility.xmlEncode(description.username));
		writeElement(buffer, ConfigParams.PASSWORD, RedirectEIM.encryptPassword(description.password, description.username, description.protocol));
		writeElement(buffer, ConfigParams.AUTOCONNECT, Boolean.toString(description.autoConnect));
		writeElement(buffer, ConfigParams.RECONNECT, Boolean.toString(description.reconnect));
		writeElement(buffer, ConfigParams.LASTSTATE, Integer.toString(description.lastState));
		if (description.lastStateMessage != null)
			writeElement(buffer, ConfigParams.LASTSTATEMESSAGE, Utility.xmlEncode(description.lastStateMessage));
		writeElement(buffer, ConfigParams.AVATARCHECKSUM, Utility.xmlEncode(description.avatarChecksum));
	}

	private static void writeElement(StringBuffer buffer, int token, String value) {
		buffer.append("<" + ConfigParams.tokenNames[token] + ">" + value + "</" + ConfigParams.tokenNames[token] + ">");
	}
}
