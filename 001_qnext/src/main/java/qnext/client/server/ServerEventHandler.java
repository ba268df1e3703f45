/*
 * Receives server events, drops any whose sender is on the ban list, and queues the rest until the
 * client context reports ready. Draining happens in one runnable passed to Toolbox.invokeLater,
 * which dispatches each event by its numeric type to a handler. Most contact and group handlers
 * first check the event's mid and act only when it is 0. The handlers update the user account's
 * peer tree, the main window's user tree, avatars and web zones, and can send requests back
 * through the server and event sender. A static flag records whether the local user's first
 * slipstream event has been seen, so later ones trigger a zone update and web-client disconnect.
 */
package qnext.client.server;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.ImageTools;
import com.zalrelix.utility.Toolbox;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import qnext.client.dialog.MessageDialog;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.implement.PeerNodeAPI;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventZone;
import qnext.client.internal.ClientEventZoneChange;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventAvatarChange;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerEventStateChange;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.event.EimAccountAddEvent;
import qnext.client.internal.event.EimAccountRedirectEvent;
import qnext.client.internal.event.ServerEventConnect;
import qnext.client.internal.event.ServerEventContactAdd;
import qnext.client.internal.event.ServerEventContactBlock;
import qnext.client.internal.event.ServerEventContactDetails;
import qnext.client.internal.event.ServerEventContactRemove;
import qnext.client.internal.event.ServerEventGroupAdd;
import qnext.client.internal.event.ServerEventGroupOrder;
import qnext.client.internal.event.ServerEventGroupRemove;
import qnext.client.internal.event.ServerEventGroupRename;
import qnext.client.internal.event.ServerEventInstantMessage;
import qnext.client.internal.event.ServerEventOwnerDetails;
import qnext.client.internal.event.ServerEventShutdownAction;
import qnext.client.redirect.RedirectEIM;
import qnext.client.user.BanEntry;
import qnext.client.user.GroupOrder;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerTree;
import qnext.client.user.UserAccount;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.gui.contacts.PeerDescription;
import qnext.gui.contacts.PeerDescriptionLookup;

/**
 * Processes events received from the server.
 *
 */
public class ServerEventHandler implements ServerEventListener {

	/**
	 * Gates every System.err trace in this class; while false, none of those messages are printed.
	 */
	private static boolean debugLogging = false;

	/*
	 * Main context reference.
	 */
	private ClientContext app;

	/*
	 * Queued events from server.
	 */
	private final ArrayList eventQueue = new ArrayList();

	/*
	 * True once the first slipstream event for the local user has been handled.
	 */
	private static boolean slipstreamRefreshed = false;

	protected ServerEventHandler(ClientContext app) {

		// Only stores the context; nothing is queued or drained until processEvent is first
		// called.
		this.app = app;
	}

	/**
	 * Process event queue.
	 */
	public void drainEventQueue() {
		// Draining runs inside one runnable, so every handler below executes within it, in queue
		// order.
		Toolbox.invokeLater(new Runnable() {
			public void run() {

				// Keeps taking the head of the queue until empty, so events added while draining
				// are also handled in this pass.
				while (!eventQueue.isEmpty()) {
					ServerEvent event;

					synchronized (eventQueue) {
						event = (ServerEvent) eventQueue.get(0);
						eventQueue.remove(0);
					}

					switch (event.getType()) {

						case 1:
							handleStateChange(event);
							break;

						case 2:
							handleInstantMessage(event);
							break;

						// Type 4 is accepted but deliberately does nothing; unlisted types, such
						// as 37, fall to the default branch.
						case 4:
							break;

						case 8:
							ServerEventShutdownAction data = (ServerEventShutdownAction) event.getData();
							// Only perform actions 1 (close the application) and 2 (show the
							// restart message) are handled; any other value is ignored.
							switch (data.getPerformAction()) {

								case 1:
									app.application.applicationClose();
									break;

								case 2:
									MessageDialog restartDialog = new MessageDialog(app, false);
									restartDialog.showMessage(app.stringTable.findStringTableEntry("restart.IPRestart"));
									break;
							}
							break;

						case 16:
							handleAvatarChange(event);
							break;

						case 32:
							RedirectEIM redirect = ((EimAccountRedirectEvent) event.getData()).getRedirectEim();
							// The first element names the operation for the instant message API;
							// the rest pass every field of the redirect account in the order that
							// operation reads them.
							Object[] value = { "loadAccount", redirect.getId(), redirect.getSubtype(),
									redirect.getLogin(), redirect.getEncryptedPassword(), redirect.getAutoConnect(),
									redirect.getAutoReconnect(), redirect.getServer(), redirect.getPort(),
									redirect.getResource(), redirect.getSecure(), redirect.getRequireSecure(),
									redirect.getXmpp() };
							PeerNodeAPI eim = PeerNodeAPI.accessPeerNodeAPI(app, "Instant Message");
							eim.perform(value);
							break;

						case 33:
							handleSlipstreamRefreshEvent(event);
							break;

						case 34:
							handleGroupOrderEvent(event);
							break;

						case 35:
							handleGroupAddEvent(event);
							break;

						case 36:
							handleContactAddEvent(event);
							break;

						case 38:
							handleContactDetails(event);
							break;

						case 39:
							handleUserNameChange(event);
							break;

						case 40:
							handleGroupRemoveEvent(event);
							break;

						case 41:
							handleContactRemoveEvent(event);
							break;

						case 42:
							handleContactBlockEvent(event);
							break;

						case 43:
							handleGroupRenameEvent(event);
							break;

						case 64:
							// The data is read as an EimAccountAddEvent, but only protocol id and login
							// are used, to remove the account.
							RedirectEIM remove = ((EimAccountAddEvent) event.getData()).getRedirectEim();
							Object[] val = { "removeAccountByLogin", remove.getId(), remove.getLogin() };
							PeerNodeAPI eim2 = PeerNodeAPI.accessPeerNodeAPI(app, "Instant Message");
							eim2.perform(val);
							break;
							
						default:
							if (debugLogging) {
								System.err.println("Server Event Message (not handled): " + event);
							}
					}
				}
			}
		});
	}

	/**
	 * When desktop is true nothing happens. A null hash clears the avatar; a non-null hash
	 * matching the cached one is skipped; otherwise the image is fetched in the background.
	 */
	private void updateAvatar(final int uid, final String avatarHash, final boolean desktop) {
		final PeerNode node = app.getUserManager().getUserAccount().getPeerTree().findNode(uid);
		// Users not in the peer tree are ignored, so no avatar is stored for them.
		if (node == null) {
			return;
		}

		PeerDescription desc = PeerDescriptionLookup.get(Integer.toString(node.getUID()));

		if (desktop) {
		} else {
			if (avatarHash == null) {
				if (debugLogging) {
					System.err.println("Clearing avatar based on server instruction: UID=" + uid + ", Hash="
							+ avatarHash + ", isDesktop=" + desktop);
				}
				if (uid == app.getOwnUid()) {
					// For the local user, clearing only happens when a cached description with an
					// avatar exists.
					if (desc == null || desc.avatar == null) {
						return;
					}
					app.mainWindow.getUserTree().clearAvatar(node);
				} else {
					// For other users all cached image slots and the hash are cleared, then a
					// PeerDescriptionEvent tells listeners to redraw.
					PeerDescriptionLookup.setImage(Integer.toString(uid), null, null, null, null, null);
					app.eventDispatcher.postEvent(new PeerDescriptionEvent(uid, 0));
				}
				return;
			} else {
				// The hash comparison ignores case, so "AB12" and "ab12" count as the same avatar
				// and no fetch is made.
				if (desc != null && avatarHash.equalsIgnoreCase(desc.hash)) {
					return;
				}

				if (debugLogging) {
					System.err.println("Updating avatar based on server instruction: UID=" + uid + ", Hash="
							+ avatarHash + ", isDesktop=" + desktop);
				}

				new BackgroundTask("Retrieve Avatar", true) {
					@Override
					public void performTask() {
						ServerResponse response = app.server.getAvatar(uid);
						// Error code 1 is what the code treats as success; any other code, or data
						// that is not an ImageIcon, leaves the cached avatar unchanged.
						if ((response.getErrorCode() == 1)
								&& (response.getServerData() instanceof ImageIcon)) {
							final ImageIcon image = (ImageIcon) response.getServerData();
							if (uid == app.getOwnUid()) {
								// The local user's avatar is applied through Toolbox.invokeLater
								// because this code runs on the background task's thread.
								Toolbox.invokeLater(new Runnable() {
									public void run() {
										app.mainWindow.getUserTree().setAvatar(null, image, avatarHash);
										app.refreshOwnAvatar();
									}
								});
							} else {
								// Three thumbnails are made from the one downloaded image, with
								// the argument pairs 30/24, 60/48 and 120/96.
								ImageIcon avatar30 = ImageTools.createThumbnail(image, 30, 24);
								ImageIcon avatar60 = ImageTools.createThumbnail(image, 60, 48);
								ImageIcon avatar120 = ImageTools.createThumbnail(image, 120, 96);

								// If any thumbnail could not be made, nothing is stored and no
								// event is posted, so the old avatar stays.
								if (avatar30 != null && avatar60 != null && avatar120 != null) {
									PeerDescriptionLookup.setImage(Integer.toString(uid), avatar30, avatar60,
											avatar120, null, avatarHash);
									app.eventDispatcher.postEvent(new PeerDescriptionEvent(uid, 0));
								}
							}
						}
					}
				}.start();
			}
		}
	}
	
	private void handleUserNameChange(ServerEvent event) {
		ServerEventOwnerDetails data = (ServerEventOwnerDetails) event.getData();
		
		UserAccount userAccount = app.getUserManager().getUserAccount();

		// Nothing happens when the server's display name equals the current one, so repeated
		// events cost nothing.
		boolean usernameChanged = !userAccount.getDisplayName().equals(data.getDisplayName());
		if (usernameChanged) {
			userAccount.setDisplayName(data.getDisplayName());
			PeerNode userRoot = app.getUserManager().getUserAccount().getPeerTree().getRootNode();
			// Threads on the root node are updated before the tree refresh so the refresh shows
			// the new name.
			userRoot.threads.updateThreads(true, true, false);

			app.refreshTree(userRoot);

			int uid = userAccount.getUid();
			// The local user's own node is looked up by uid; if it is absent, only the account and
			// root are updated, not the toolbar or status.
			final PeerNode node = userAccount.getPeerTree().findNode(uid);
			if (node != null) {

				node.setName(userAccount.getDisplayName());
				app.refreshNode(node);

				app.getToolbar().updateTools();
				app.mainWindow.updateStatus();
			}
		}
	}
	
	private void handleContactRename(ServerEvent event) {
		if (debugLogging) {
			System.err.println("SERVER_EVENT_CONTACT_DETAILS: " + event.getData());
		}

		final ServerEventContactDetails data = (ServerEventContactDetails) event.getData();
		// The contact's uid arrives as the decimal string in getName; a non-numeric value makes
		// the Integer constructor throw NumberFormatException.
		int uid = new Integer(data.getName());
		final PeerNode node = app.getUserManager().getUserAccount().getPeerTree().findNode(uid);
		if (node != null) {
			if (debugLogging) {
				System.err.println("Renaming contact: " + node.getName() + " to " + data.getDisplayName());
			}

			Toolbox.invokeLater(new Runnable() {
				public void run() {
					// The new label comes from getDisplayName, while the old one is only shown in
					// the trace.
					app.mainWindow.getUserTree().rename(node, data.getDisplayName());
				}
			});
		}
	}

	private void handleContactDetails(ServerEvent event) {
		ServerEventContactDetails eventData = (ServerEventContactDetails) event.getData();
		// Only mid 0 is acted on; other contact-detail events are dropped here.
		if (eventData.getMid().intValue() == 0) {
			handleContactRename(event);
		}
	}

	private void disconnectWebClients() {
		// Walks every descendant of the root, not just direct children.
		PeerNode[] descendants = app.getUserManager().getUserAccount().getPeerTree().getRootNode().getDescendents();
		for (int i = 0; i < descendants.length; i++) {
			if (descendants[i].isPeerClient()) {
				if (descendants[i].isOnline()) {
					// Removing the online client can remove the node entirely; only then is the
					// peer itself removed from the context.
					app.getUserManager().getUserAccount().getPeerTree().removeOnlineClient(descendants[i].getUID());
					if (app.getUserManager().getUserAccount().getPeerTree().findNode(descendants[i].getUID()) == null) {
						app.removePeer(descendants[i].getUID());
					}
				}
			}
		}
	}

	private void handleSlipstreamRefresh(ServerEvent event) {
		ServerEventConnect eventData = (ServerEventConnect) event.getData();
		// Events about other users are ignored; only the local user's uid goes further.
		if (eventData.getUid().intValue() == app.getOwnUid()) {
			updateAvatar(eventData.getUid().intValue(), eventData.getAvatarHash(), eventData.getDesktopAvatar()
					.booleanValue());

			// The first slipstream event only sets the flag below; from the second on, web zones
			// are rebuilt for the local user and online web clients are disconnected.
			if (slipstreamRefreshed) {
				if (debugLogging) {
					System.err.println("Slipstream refresh triggered");
				}

				try {
					if (debugLogging) {
						System.err.println("Updating web zones for update");
					}
					// Zones are sent before clients are dropped, so the zone event is queued
					// first.
					updateWebZones(app.getOwnUid());

					if (debugLogging) {
						System.err.println("Disconnecting web clients for update");
					}
					disconnectWebClients();
				} finally {
				}
			}

			slipstreamRefreshed = true;
		}
	}

	private void handleSlipstreamRefreshEvent(ServerEvent event) {
		ServerEventConnect eventData = (ServerEventConnect) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleSlipstreamRefresh(event);
		}
	}

	private void handleContactBlock(ServerEvent event) {
		ServerEventContactBlock eventData = (ServerEventContactBlock) event.getData();
		// A true block flag requires the target in the peer tree; a false flag requires a ban
		// entry for the target instead, and either lookup failing ends handling silently.
		if (eventData.getBlock()) {
			PeerNode node = app.getUserManager().getUserAccount().getPeerTree().findNode(eventData.getTargetUid());
			if (node == null) {
				return;
			}

			if (debugLogging) {
				System.err.println("SERVER_EVENT_CONTACT_BLOCK: " + event.getData());
			}

			// The found node is cast to PeerNodeClient, and the flag passed is false for a block
			// event.
			app.mainWindow.getUserTree().setBlocked((PeerNodeClient) node, false);
		} else {
			BanEntry ban = app.getUserManager().getUserAccount().getBanList().findSessionById(eventData.getTargetUid().intValue());
			if (ban == null) {
				return;
			}

			if (debugLogging) {
				System.err.println("SERVER_EVENT_CONTACT_BLOCK: " + event.getData());
			}

			app.mainWindow.getUserTree().unblock(ban);
		}
	}

	private void handleContactBlockEvent(ServerEvent event) {
		ServerEventContactBlock eventData = (ServerEventContactBlock) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleContactBlock(event);
		}
	}

	private void refreshUserTree() {
		Toolbox.invokeLater(new Runnable() {
			public void run() {
				app.mainWindow.getUserTree().refresh();
			}
		});
	}

	private void handleContactRemove(ServerEvent event) {
		final ServerEventContactRemove data = (ServerEventContactRemove) event.getData();
		// The group is found by name under the group root, and the contact by uid among that
		// group's direct children only.
		PeerNode root = app.getUserManager().getUserAccount().getPeerTree().getGroupRoot();
		final PeerNode group = app.getUserManager().getUserAccount().getPeerTree().findGroup(root, data.getGroup());
		if (group == null) {
			if (debugLogging) {
				System.err.println("Group not found: " + event.getData());
			}
			return;
		}

		final PeerNode node = group.findChild(data.getTargetUid().intValue());
		if (node == null) {
			return;
		}

		if (debugLogging) {
			System.err.println("SERVER_EVENT_CONTACT_REMOVE: " + event.getData());
		}

		Toolbox.invokeLater(new Runnable() {
			public void run() {
				// Removal runs through Toolbox.invokeLater.
				app.mainWindow.getUserTree().removeNode(node, true, false, false);
			}
		});
	}

	private void handleContactRemoveEvent(ServerEvent event) {
		ServerEventContactRemove eventData = (ServerEventContactRemove) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleContactRemove(event);
		}
	}

	private void handleContactAdd(ServerEvent event) {
		final ServerEventContactAdd data = (ServerEventContactAdd) event.getData();
		PeerNode root = app.getUserManager().getUserAccount().getPeerTree().getGroupRoot();
		final PeerNode group = app.getUserManager().getUserAccount().getPeerTree().findGroup(root, data.getGroup());
		if (group == null) {
			if (debugLogging) {
				System.err.println("Group not found: " + event.getData());
			}
			return;
		}

		// A contact already in the target group is not re-added; its avatar and, if online, its
		// status are refreshed instead, using the sort order as the location value.
		if (group.findChild(data.getTargetUid().intValue()) != null) {
			// The visible flag is passed as the desktop argument, so when it is true updateAvatar
			// returns without doing anything.
			updateAvatar(data.getTargetUid().intValue(), data.getAvatarHash(), data.getVisible().booleanValue());
			if (data.getOnline()) {
				applyUserStatus(data.getTargetUid().intValue(), data.getSortOrder().intValue(), data.getStatusMessage(),
						data.getState().intValue());
			}
			return;
		}

		if (debugLogging) {
			System.err.println("SERVER_EVENT_CONTACT_ADD: " + event.getData());
		}

		PeerNode node2 = app.getUserManager().getUserAccount().getPeerTree().findNode(data.getTargetUid());
		// createNode is called in both cases, but its result is used only when no node with this
		// uid exists anywhere in the tree.
		PeerNode node3 = app.getUserManager().getUserAccount().getPeerTree().createNode(data.getDisplayName(),
				data.getTargetUid().intValue(), 22, true);
		final PeerNode contact = node2 == null ? node3 : node2;

		Toolbox.invokeLater(new Runnable() {
			public void run() {
				// The avatar update is made after addNode, inside the same runnable.
				app.mainWindow.getUserTree().addNode(contact, group, true, false);

				updateAvatar(data.getTargetUid().intValue(), data.getAvatarHash(), data.getVisible().booleanValue());
			}
		});
	}

	private void handleContactAddEvent(ServerEvent event) {
		ServerEventContactAdd eventData = (ServerEventContactAdd) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleContactAdd(event);
		}
	}

	private void handleGroupRename(ServerEvent event) {
		if (debugLogging) {
			System.err.println("SERVER_EVENT_GROUP_RENAME: " + event.getData());
		}
		final ServerEventGroupRename data = (ServerEventGroupRename) event.getData();

		PeerNode root = app.getUserManager().getUserAccount().getPeerTree().getGroupRoot();
		// Groups are matched by their current name; an unknown name is ignored.
		final PeerNode group = app.getUserManager().getUserAccount().getPeerTree().findGroup(root, data.getName());

		if (group != null) {
			if (debugLogging) {
				System.err.println("Renaming group: " + data.getName() + " to " + data.getNewName());
			}

			Toolbox.invokeLater(new Runnable() {
				public void run() {
					app.mainWindow.getUserTree().rename(group, data.getNewName());
				}
			});
		}
	}

	private void handleGroupRenameEvent(ServerEvent event) {
		ServerEventGroupRename eventData = (ServerEventGroupRename) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleGroupRename(event);
		}
	}

	private void handleGroupRemove(ServerEvent event) {
		final ServerEventGroupRemove data = (ServerEventGroupRemove) event.getData();

		PeerNode root = app.getUserManager().getUserAccount().getPeerTree().getGroupRoot();
		final PeerNode group = app.getUserManager().getUserAccount().getPeerTree().findGroup(root, data.getName());

		if (group != null) {

			if (debugLogging) {
				System.err.println("SERVER_EVENT_GROUP_REMOVE: " + event.getData());
				System.err.println("Removing group: " + data.getName());
			}

			// Unlike rename, removal runs directly on the draining runnable rather than through
			// another invokeLater.
			app.mainWindow.getUserTree().removeGroup(group, true);
		}
	}

	private void handleGroupRemoveEvent(ServerEvent event) {
		ServerEventGroupRemove eventData = (ServerEventGroupRemove) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleGroupRemove(event);
		}
	}

	private void handleGroupAdd(ServerEvent event) {
		final ServerEventGroupAdd data = (ServerEventGroupAdd) event.getData();

		PeerNode root = app.getUserManager().getUserAccount().getPeerTree().getGroupRoot();
		final PeerNode group = app.getUserManager().getUserAccount().getPeerTree().findGroup(root, data.getName());

		// A group that already exists by name is not added again, so duplicate add events are
		// harmless.
		if (group == null) {

			if (debugLogging) {
				System.err.println("SERVER_EVENT_GROUP_ADD: " + event.getData());
				System.err.println("Adding new group: " + data.getName());
			}

			app.mainWindow.getUserTree().addGroup(root, data.getName(), false, false, true, false);
		}
	}

	private void handleGroupAddEvent(ServerEvent event) {
		ServerEventGroupAdd eventData = (ServerEventGroupAdd) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleGroupAdd(event);
		}
	}

	private void handleGroupOrder(ServerEvent event) {

		if (debugLogging) {
			System.err.println("SERVER_EVENT_GROUP_ORDER: " + event.getData());
		}

		ServerEventGroupOrder data = (ServerEventGroupOrder) event.getData();

		final GroupOrder order = app.getUserManager().getUserAccount().getGroupOrder();
		// The order is cleared first and rebuilt from the server's list. For example, names Work,
		// Gone, Family where only Work and Family exist locally give the order Work, Family.
		order.clear();

		List groupNames = data.getOrderList();
		PeerNode root = app.getUserManager().getUserAccount().getPeerTree().getGroupRoot();

		for (int i = 0; i < groupNames.size(); i++) {
			String groupName = (String) groupNames.get(i);
			PeerNode group = app.getUserManager().getUserAccount().getPeerTree().findGroup(root, groupName);
			if (group != null) {
				order.add(group);
			}
		}
		// The tree refresh is posted through invokeLater after the new order is complete.
		refreshUserTree();
	}

	private void handleGroupOrderEvent(ServerEvent event) {
		ServerEventGroupOrder eventData = (ServerEventGroupOrder) event.getData();
		if (eventData.getMid().intValue() == 0) {
			handleGroupOrder(event);
		}
	}

	/**
	 * Process event from server.
	 */
	public void processEvent(ServerEvent event) {

		// Despite the method name, this discards events from senders found in the ban list; they
		// are never queued.
		if (isKnownPeer(event)) {
			return;
		}

		synchronized (eventQueue) {
			eventQueue.add(event);
		}

		// Before the context is ready, events wait in the queue; they are handled by a later
		// processEvent once ready, or by a direct drainEventQueue call.
		if (!app.isReady()) {
			return;
		}

		drainEventQueue();
	}

	/*
	 * True if the sender of the event is in the ban list.
	 */
	private boolean isKnownPeer(ServerEvent event) {
		return app.getUserManager().getUserAccount().getBanList().findSessionById(event.getUID()) != null;
	}

	/*
	 * Instant message received. Pass it on to the instant message API.
	 */
	private void handleInstantMessage(ServerEvent event) {

		// With messaging disabled, the message is dropped without marking it read or creating a
		// node.
		if (ClientContext.isMessagingDisabled()) {
			return;
		}

		ServerEventInstantMessage data = (ServerEventInstantMessage) event.getData();

		PeerNodeAPI api = PeerNodeAPI.accessPeerNodeAPI(app, "Instant Message");

		/*
		 * Check if sender is in our contact list.
		 */
		boolean foundPeerNode = app.getUserManager().getUserAccount().getPeerTree().findNode(event.getUID()) != null;
		if (!foundPeerNode) {

			/*
			 * Sender is not in our contact list. Create a peer node and request user details from server.
			 */
			ServerResponse response = app.server.userName(event.getUID());
			String userName = "Unknown";
			if (response.getErrorCode() == 1) {
				userName = (String) response.getServerData();
			}

			PeerTree tree = app.getUserManager().getUserAccount().getPeerTree();
			PeerNode newNode = new PeerNodeClient(tree, userName, event.getUID(), 22);
			// The new node is flagged as not a known peer and placed under the limbo node rather
			// than any contact group.
			newNode.setKnownPeer(false);
			tree.addChild(tree.getLimboNode(), newNode);

			/*
			 * Request redirect data for the sender.
			 */
			ArrayList redirect = new ArrayList();
			redirect.add(new Integer(event.getUID()));
			app.server.userRedirect(redirect);
		}

		// Messages are marked read on the server before being handed to the API.
		app.server.markMessagesAsRead(event.getUID());

		Object parms[] = null;
		// Only message type 1 carries text and carbon details; other types pass the type number
		// instead. The sender (getId) is the local user for a message sent from another place.
		if (data.getType() == 1) {
			parms = new Object[] { "postMessage", new Integer(event.getUID()), data.getId(), data.getMsg(),
					data.getTime(), data.isCarbon(), data.getCarbonUid() };
		} else {
			parms = new Object[] { "postMessageType", new Integer(event.getUID()), data.getId(),
					data.getType(), data.getTime() };
		}
		api.perform(parms);
	}

	/*
	 * One of our contacts has changed avatar.
	 */
	private void handleAvatarChange(ServerEvent event) {
		ServerEventAvatarChange data = (ServerEventAvatarChange) event.getData();

		if (debugLogging) {
			System.err.println("SERVER_EVENT_AVATAR_CHANGE: " + event.getData());
		}

		updateAvatar(data.getUid().intValue(), data.getAvatarHash(), data.getDesktopAvatar().booleanValue());
	}

	private void applyUserStatus(int uid, int location, String msg, int state) {
		// A null message is treated as empty, and surrounding whitespace is trimmed before any
		// comparison.
		String statusMessage = (msg != null ? msg : "").trim();

		if (uid == app.getOwnUid()) {
			UserAccount user = app.getUserManager().getUserAccount();
			int oldState = user.getState();
			// For the local user, the status message and state are pushed to the window only when
			// they differ, but the peer tree is updated every time.
			if (!user.getStatusMessage().equals(statusMessage)) {
				user.setStatusMessage(statusMessage);
				app.mainWindow.updateStatus();
			}
			if (oldState != state) {
				app.mainWindow.setStatus(state);
			}
			app.getUserManager().getUserAccount().getPeerTree().updateState(uid, state, statusMessage);
		} else {
			// State 99 removes the user's online client; the peer is removed from the context only
			// if the tree no longer holds a node for that uid.
			if (state == 99) {
				app.getUserManager().getUserAccount().getPeerTree().removeOnlineClient(uid);
				if (app.getUserManager().getUserAccount().getPeerTree().findNode(uid) == null) {
					app.removePeer(uid);
				}
			} else {
				// Locations 1 and 2 add the user as a peer with a name fetched from the server,
				// then update its state and zones; location 4 only updates zones; any other
				// location changes nothing.
				if (location == 2 || location == 1) {
					ServerResponse nameResponse = app.server.userName(uid);
					String userName = "Unknown";
					if (nameResponse.getErrorCode() == 1) {
						userName = (String) nameResponse.getServerData();
					}
					app.getUserManager().getUserAccount().getPeerTree().addPeer(uid, userName, 1);
					app.getUserManager().getUserAccount().getPeerTree().updateState(uid, state, statusMessage);

					updateWebZones(uid);
				} else if (location == 4) {
					updateWebZones(uid);
				}
			}
		}
	}

	/*
	 * Server sends a state change event.
	 */
	private void handleStateChange(ServerEvent event) {

		if (debugLogging) {
			System.err.println("SERVER_EVENT_STATE_CHANGE: UID=" + event.getUID() + ", " + event.getData());
		}

		ServerEventStateChange data = (ServerEventStateChange) event.getData();

		// The event's sender uid is the user whose status changes.
		applyUserStatus(event.getUID(), data.getLocation(), data.getMsg(), data.getState());
	}

	/**
	 * Send a client event requesting synchronization of the web zones.
	 */
	public void synchronizeWebZones() {

		if (debugLogging) {
			System.err.println("Synchronizing web zones");
		}

		// Sent from the local user with target 0, type 3 and no payload; the event sender queues
		// it for later sending.
		ClientEvent event = new ClientEvent(app.getOwnUid(), 0, 3, null);
		app.getEventSender().enqueue(event);
	}

	public void updateWebZones(int uid) {

		if (debugLogging) {
			System.err.println("Updating web zones for: " + uid);
		}

		/*
		 * Rebuild zone array.
		 */
		ArrayList zoneList = app.getUserManager().getUserAccount().getZones(uid);
		// The array has one slot per entry in the zone list; null entries stay null in the array
		// sent.
		ClientEventZone[] zones = new ClientEventZone[zoneList.size()];
		for (int i = 0; i < zoneList.size(); i++) {
			Zone zone = (Zone) zoneList.get(i);
			ImageIcon zoneIcon = null;
			if (zone != null) {
				try {
					// Any exception while creating the instance or reading its icon is swallowed,
					// leaving the icon null for the fallback below.
					zoneIcon = (ImageIcon) zone.getInstance(app, true).getDescriptor().getContactIcon();
				} catch (Exception exp) {
				}
				if (zoneIcon == null) {
					// Falls back to a skin image, then to an empty ImageIcon, so each zone sent
					// has a non-null icon.
					zoneIcon = Skin.findImage("Image.Friends.Node.External");
					if (zoneIcon == null) {
						zoneIcon = new ImageIcon();
					}
				}

				String summary = zone.getDescription().getSummary();
				// An empty summary is sent as a single space.
				if (summary.length() == 0) {
					summary = " ";
				}

				String identification = null;
				// This second lookup passes false; when it yields null, the identification is sent
				// as null.
				ZoneInstance instance = zone.getInstance(app, false);
				if (instance != null) {
					identification = instance.getDescriptor().getIdentification();
				}

				zones[i] = new ClientEventZone(identification, zone.getTitle(), summary, zone.getZoneId(), zoneIcon);
			}
		}
		ClientEventZoneChange data = new ClientEventZoneChange(zones, uid);

		// Type 2 event from the local user addressed to uid, carrying the rebuilt zones.
		ClientEvent event = new ClientEvent(app.getOwnUid(), uid, 2, data);
		app.getEventSender().enqueue(event);
	}
}
