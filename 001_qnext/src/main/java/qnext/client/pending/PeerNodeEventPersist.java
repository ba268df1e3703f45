package qnext.client.pending;

import java.util.ArrayList;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNode;
import qnext.services.peernode.PeerNodePersistListener;

/**
 * 
 * Collects the persistable node events so that they can be stored
 * and restored later
 *
 */
public final class PeerNodeEventPersist {
	/**
	 * Static and shared by all instances. setServer must be called before add or preWrite, because
	 * both dereference it.
	 */
	private static ClientContext server = null;
	private ArrayList events = new ArrayList();
	private static ArrayList listeners = new ArrayList();
	public PeerNodeEventPersist() {}
	public static void setServer(ClientContext s) {
		server = s;
	}
	/**
	 * Rebuild the list of events so that it can be persisted
	 */
	public void preWrite() {
		collectEvents();
	}
	/**
	 * returns an array for the events
	 * @return     the events as an array
	 */
	public Object getProxyObject() {
		// Returns the list built by the last preWrite, so call preWrite first to reflect the
		// current nodes.
		return events.toArray();
	}
	public static void addListener(PeerNodePersistListener l) {
		listeners.add(l);
	}
	/**
	 * Add the persisted events and restore them
	 * @param       Object[] of persisted events
	 */
	public synchronized void add(Object[] o) {
		if(o != null) {
			// Each element must be a NodeEventPersist, or a ClassCastException is thrown. A null
			// array is ignored. Every stored event is restored again, including ones added by
			// earlier calls.
			for(int i=0; i<o.length; i++) events.add((NodeEventPersist)o[i]);
			restoreEvents();
		}
	}
	/**
	 * restore the node events
	 */
	protected synchronized void restoreEvents() {
		for(int i=0; i<events.size(); i++) {
			NodeEventPersist e = (NodeEventPersist)events.get(i);
			//Find the menu handler that we can restore data
			PeerNodeMenu me = server.getMenu(e.handler);
			if(me != null) {
				// Without an owner the data belongs to the menu handler. Owned events go to every
				// listener whose ID equals the owner. An event whose handler has no menu is
				// skipped, even if it is owned.
				if(e.owner == null) me.readNodeEvent(e.UID, e.data);
				else {
					//An owner has been set, meaning that the external owner must handle this data
					for(int j=0; j<listeners.size(); j++) {
						PeerNodePersistListener listener = (PeerNodePersistListener)listeners.get(j);
						if(listener.getID().equals(e.owner)) listener.restoreEvent(e);
					}
				}
			}
		}
	}
	/**
	 * Collect the events of the nodes and the listeners so that they can be persisted
	 */
	protected synchronized void collectEvents() {
		// Rebuilt from scratch, so restored events that no node or listener reports again are
		// dropped.
		events.clear();
		ArrayList nodes = server.getNetwork().getPeerNodes().getNodeList().listNodes(false, true, false, false, false, false, false);
		for(int i=0; i<nodes.size(); i++) {
			PeerNode node = (PeerNode)nodes.get(i);
			//get the events
			Object[] o = node.event.getEvents();
			for(int j=0; j<o.length; j++) {
				NodeEvent e = (NodeEvent)o[j];
				Object persist = e.getHandler().writeNodeEvent(node.getUID(), e);
				if(persist != null) {
					//add the persist to the data if
					//it needs to be persisted
					if(node.isPeerClient()) events.add(new NodeEventPersist(node.getUID(), e.getHandler().getName(), persist));
				}
			}
		}
		for(int i=0; i<listeners.size(); i++) {
			PeerNodePersistListener l = (PeerNodePersistListener)listeners.get(i);
			NodeEventPersist[] persist = l.setEvents();
			if(persist != null) {
				for(int j=0; j<persist.length; j++) {
					// The owner tag lets restoreEvents route the event back to this listener.
					persist[j].owner = l.getID();
					events.add(persist[j]);
				}
			}
		}
	}
}
