/*
 * Keeps the ordered list of external IM accounts and ties each one to a peer node, a client
 * subscriber and a tool icon in a shared container. add creates and registers a client under the
 * list lock, then builds its icon on the Swing thread and queues a status refresh; remove takes
 * those registrations apart and deletes the account's stored data. List order is icon order, and
 * swap changes both together before saving the configuration. As a persist listener it holds saved
 * contact events until the matching friend appears, and gathers live ones again for saving. Local
 * options are loaded at construction and stored back at shutDown.
 */
package qnext.peernode.message.external;

import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.SWOP;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.pending.NodeEventPersist;
import qnext.client.pending.PeerNodeEventPersist;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodePersistListener;
import qnext.services.peernode.PeerNodeWrapper;

public class ExternalClientManager implements PeerNodePersistListener {

	/************************************************** Constants Object */

	protected static final String PROP_PROTOCOL		= "ProtocolValue";
	/**
	 * Together with PROP_PROTOCOL, this is a client-property key set on each tool icon in
	 * createToolButton.
	 */
	protected static final String PROP_USERNAME		= "Username";

	/******************************************************** Data Object */

	private final List<ExternalClient> clients				= Collections.synchronizedList(new ArrayList<ExternalClient>());
	                   protected ToolEventHandler eventHandler		= new ToolEventHandler(this);
	/**
	 * One group, shared by all managers and handed out by getThreadGroup.
	 */
	private static ThreadGroup threadGroup					= new ThreadGroup("Qnext External Protocols");

	/****************************************************** Access Object */

	private PeerMenuAPI api							= null;
	/**
	 * Created and filled in initializeLists during construction; shutDown stores its proxy object
	 * back as instance data.
	 */
	protected LocalOptionList localOptionList		= null;

	/******************************************************** Data Object */

	private List<NodeEventPersist> events = Collections.synchronizedList(new ArrayList<NodeEventPersist>());

	/****************************************************** Icon Object */

	private AccountContainer container = null;

	/****************************************************** Constructor Object */

	public ExternalClientManager(PeerMenuAPI api) {
		this.api = api;
		// Adds this manager to PeerNodeEventPersist's listeners before the option list is loaded.
		PeerNodeEventPersist.addListener(this);
		initializeLists();
	}

	/******************************************************** Accessor Object */

	protected PeerMenuAPI getAPI() { return api; }

	public ToolEventHandler getEventHandler() { return eventHandler; }

	public static int nameToProtocol(String name) {
		// Matching ignores case, so "MSN" and "msn" both give 30; any name not listed gives -1.
		if (name.equalsIgnoreCase("icq"))		return 20;
		if (name.equalsIgnoreCase("facebook"))	return 52;
		if (name.equalsIgnoreCase("myspace"))	return 70;
		if (name.equalsIgnoreCase("msn"))		return 30;
		if (name.equalsIgnoreCase("aim"))		return 10;
		if (name.equalsIgnoreCase("jabber"))	return 50;
		if (name.equalsIgnoreCase("google"))	return 51;
		if (name.equalsIgnoreCase("ichat"))		return 11;
		if (name.equalsIgnoreCase("yahoo"))		return 40;
		return -1;
	}

	public static int nameToSubtype(String name) {
		return 0;
	}

	public static ThreadGroup getThreadGroup() { return threadGroup; }

	/****************************************************** Utility Object */

	private String getServerString(ExternalClient client) {
		// Joins protocol name, server state text and display name with no separator;
		// updateToolButton uses the result as the icon tooltip.
		String str = ExternalClientStatics.getProtocolName(client.getProtocol(), client.getSubProtocol());
		str += client.getServerStateString();
		str += client.getDisplayName();
		return str;
	}

	private void updateToolButton(ExternalClient client) {
		InstanceToolIcon icon = client.getToolButton();
		// An account created while no container existed has no icon and is skipped.
		if (icon != null) {
			icon.setIcon(client.getServerStateIcon());
			icon.setToolTipText(getServerString(client));
		}
	}

	protected JComponent getProtocolIconContainer() { return container; }

	public void setProtocolIconContainer(InstancePanel holder) {
		// Until this runs, container is null, and icon creation, icon removal and ensureVisible
		// all skip it.
		container = new AccountContainer();
		container.setLayout(new AccountLayout(container, api.skin.getSkin()));
		container.setTransferHandler(new AccountTransferHandler());
		container.setDropTarget(new AccountDropTarget(this));
		holder.setLayout(new BorderLayout());
		holder.add(container, BorderLayout.CENTER);
	}

	/**
	 * Swaps two accounts in both the list and the icon container, with client i's icon kept at
	 * container position i+2. from and to are ordered first so the lower slot is filled first and
	 * the later insert lands in place. With [A,B,C], swap(2,0) removes A and C to leave [B],
	 * inserts C at 0 giving [C,B], then A at 2 giving [C,B,A].
	 */
	public void swap( int from, int to ) {
		if (from == to) return;
		if (to < from) {
			int swap = to;
			to = from;
			from = swap;
		}
		synchronized(clients) {
			ExternalClient fclient = get(from);
			InstanceToolIcon ficon = fclient.getToolButton();
			ExternalClient tclient = get(to);
			InstanceToolIcon ticon = tclient.getToolButton();
			clients.remove(fclient);
			container.remove(ficon);
			clients.remove(tclient);
			container.remove(ticon);
			clients.add(from, tclient);
			container.add(ticon, from+2);
			clients.add(to, fclient);
			container.add(ficon, to+2);
		}
		container.revalidate();
		container.repaint();
		// Saving at once keeps the new order, since writeConfiguration writes clients in list
		// order.
		api.writeConfiguration();
	}

	public void activate() {
		synchronized (clients) {
			// The synchronized list locks on itself, so holding that lock keeps the list from
			// changing between size() and each get(i).
			for (int i=0; i<size(); i++) get(i).initialize();
		}
	}

	public void autoConnect() {
		synchronized (clients) {
			for (int i=0; i<size(); i++) get(i).autoConnect();
		}
	}

	private void createToolButton(final ExternalClient client) {
		// Waiting on the Swing thread means the icon is attached to the client before add goes on
		// to setClientConnection, which reads it.
		Runnable onSwing = new Runnable() {
			public void run() {
				if (container != null) {
					final InstanceToolIcon icon = api.skin.getUtility().createTemplateToolIcon("Protocol.ToolIcon");
					container.add(icon);
					client.setToolButton(icon);
					// Tags the icon with its account's protocol code and username.
					icon.putClientProperty(PROP_PROTOCOL, Integer.valueOf(client.getProtocol()));
					icon.putClientProperty(PROP_USERNAME, client.getUsername());
					icon.addMouseListener(eventHandler);
					icon.addMouseMotionListener(eventHandler);
				}
			}
		};
		Toolbox.invokeAndWait(onSwing);
	}

	public void ensureVisible(ExternalClient client) {
		// A client not in the list gives -1 and is ignored, as is any client while there is no
		// icon container (see createToolButton).
		int index = clients.indexOf(client);
		if (index >= 0 && container != null) {
			((AccountLayout)container.getLayout()).ensureVisible(index);
		}
	}

	/****************************************************** Utility Object */

	public ExternalClient add(ProtocolDescription description, boolean encoded) {
		// Incomplete descriptions are rejected with null, as is a second account with the same
		// protocol and the same username ignoring case.
		if (description.isComplete() == false) return null;
		ExternalClient client = null;
		synchronized(clients) {
			if (find(description.protocol, description.username) != null) return null;
			try {
				client = ExternalClientStatics.createClient(this, description, encoded);
			} catch (Throwable e) {
				// Any failure while constructing, Errors included, is reported and leaves client
				// null, so nothing is registered.
				e.printStackTrace();
				System.err.println("Unable to instantiate IM account: " + description.username);
			}
			if (client != null) {
				clients.add(client);
				PeerNodeWrapper wrapper = api.createNode(client);
				api.addProtocolNode(wrapper);
				// The node is created from the client and then handed back to it, which is how
				// find(int UID) later reaches the client through getNode().
				client.setNode(wrapper);
				api.addClientSubscriber(client);
			}
		}
		// Icon work runs after the lock is released because createToolButton waits for the Swing
		// thread.
		if (client != null) {
			createToolButton(client);
			setClientConnection(client);
		}
		return client;
	}

	public void remove(int protocol, String username) {
		// The lookup happens before the lock is taken; an unknown account is ignored.
		ExternalClient client = find(protocol, username);
		if (client != null) {
			synchronized(clients) {
				api.removeClientSubscriber(client);
				if (container != null) {
					SWOP[] ops = {
						new SWOP(SWOP.REMOVE, container, client.getToolButton()),
						new SWOP(SWOP.LAYOUT, container, null),
						new SWOP(SWOP.REPAINT, container, null)
					};
					SWOP.go(ops, true);
				}
				// After its icon is gone, the account leaves the list, and its node and local
				// options are removed. It is then closed, and its three instance-data entries are
				// deleted before the configuration is saved without it.
				clients.remove(client);
				client.node.remove();
				localOptionList.remove(protocol, username);
				client.close();
				getAPI().removeInstanceData(client.getAuthRecTag());
				getAPI().removeInstanceData(client.getAuthSentTag());
				getAPI().removeInstanceData(client.getServerEventTag());
				getAPI().writeConfiguration();
			}
		}
	}

	public ExternalClient find(int UID) {
		synchronized(clients) {
			for (int i=0; i<clients.size(); i++) {
				ExternalClient client = clients.get(i);
				if (client.getNode().getUID() == UID) return client;
			}
			return null;
		}
	}

	public ClientSubscriber[] toArray() {
		synchronized(clients) {
			// Returns a snapshot array, so callers can iterate without holding the lock.
			ClientSubscriber[] data = new ClientSubscriber[clients.size()];
			clients.toArray(data);
			return data;
		}
	}

	public ExternalClient find(int protocol, String username) {
		synchronized(clients) {
			for (int i=0; i<clients.size(); i++) {
				ExternalClient client = clients.get(i);
				if ((client.getProtocol() == protocol) && username.equalsIgnoreCase(client.getUsername())) return client;
			}
			return null;
		}
	}

	protected void setClientConnection(final ExternalClient client) {
		Runnable updateGUI = new Runnable() {
			public void run() {
				updateToolButton(client);
			}
		};
		// invokeLater only queues the refresh; the icon takes the current state and tooltip when
		// the Swing thread runs it.
		Toolbox.invokeLater(updateGUI);
	}

	public int size() { return clients.size(); }

	protected int toIndex( ExternalClient client ) {
		synchronized(clients) {
			for (int i=0; i<clients.size(); i++) {
				// Compares by identity, unlike clients.indexOf in ensureVisible, which uses
				// equals.
				if (get(i) == client) return i;
			}
			return -1;
		}
	}

	private ExternalClient get(int index) {
		try {
			// An out-of-range index gives null instead of an exception.
			return clients.get(index);
		} catch (Exception e) { return null; }
	}

	/******************************************************** IO Object */

	public void writeConfiguration(StringBuffer buffer) {
		synchronized(clients) {
			// Each client writes its own element inside one external wrapper, in list order.
			buffer.append("<external>");
			for (int i=0; i<clients.size(); i++) {
				ExternalClient client = clients.get(i);
				client.writeConfiguration(buffer);
			}
			buffer.append("</external>");
		}
	}

	private String getLocalOptionTag() { return "External:Protocol:Local:Option"; }

	public void shutDown() {
		// Options are stored before any client is closed.
		api.setInstanceData(getLocalOptionTag(), localOptionList.getProxyObject(), true);
		synchronized(clients) {
			for (int i=0; i<size(); i++) get(i).close();
		}
	}

	/******************************************************* Setup Object */

	private void initializeLists() {
		// The stored option list (its serialized form, getProxyObject) is read into a new
		// LocalOptionList; shutDown stores that list's form back.
		localOptionList = new LocalOptionList();
		localOptionList.add(api.getInstanceData(getLocalOptionTag()));
		api.setInstanceData(getLocalOptionTag(), localOptionList.getProxyObject(), false);
	}

	/****************************************************** Event Object */

	protected void restoreFriendEvents(ExternalFriend friend) {
		// Each queued event whose path matches the friend's unique identifier is replayed into its
		// handler's menu under the friend's node UID and then dropped. The i-- keeps the loop on
		// the element that slid into the freed slot. Events whose handler has no menu stay queued.
		for (int i=0; i<events.size(); i++) {
			NodeEventPersist persist = events.get(i);
			if (persist.uniquePath.equals(friend.getUniqueIdentifier())) {
				PeerNodeMenu menu = api.getPeerNodeMenu(persist.handler);
				if (menu != null) {
					menu.readNodeEvent(friend.getNode().getUID(), persist.data);
					events.remove(persist);
					i--;
				}
			}
		}
	}

	public void restoreEvent(NodeEventPersist event) {
		// Queued events wait here until restoreFriendEvents finds their friend; setEvents saves
		// any still waiting.
		events.add(event);
	}

	public NodeEventPersist[] setEvents() {
		// Collects events from external nodes that their handlers can serialize; a null from
		// writeNodeEvent means that event is not saved.
		ArrayList<NodeEventPersist> active = new ArrayList<NodeEventPersist>();
		ArrayList nodes = api.getUsers(false, true, false, false, true);
		for (int i=0; i<nodes.size(); i++) {
			PeerNodeWrapper client = (PeerNodeWrapper) nodes.get(i);
			if (client.isExternalNode()) {
				Object[] obj = client.getEvents();
				for (int j=0; j<obj.length; j++ ) {
					NodeEvent event = (NodeEvent) obj[j];
						Object data = event.getHandler().writeNodeEvent(client.getUID(), event);
						if (data != null) {
							String path = client.getPeerNodeSubscriber().getUniqueIdentifier();
							active.add(new NodeEventPersist(path, event.getHandler().getName(), data));
						}
					}
				}
			}
		// Events still waiting for their friend are added too, so they carry over to the next
		// save.
		active.addAll(events);
		NodeEventPersist[] persist = new NodeEventPersist[active.size()];
		for (int i=0; i<active.size(); i++) {
			persist[i] = active.get(i);
		}
		return persist;
	}

	public String getID() { return "Protocol.PendingEvents.Manager"; }
}
