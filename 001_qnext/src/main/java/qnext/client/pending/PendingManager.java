/*
 * Holds events queued for peers by UID until they can be delivered, and saves the persistence
 * store whenever an event is added or removed at run time. A caller asks for delivery with
 * process, which starts a daemon thread that waits seven seconds and then hands each of that UID's
 * events to the PeerNodeMenu named as its owner. Events older than thirty days are trimmed each
 * time a UID's events are looked up. Adding, removing and delivering synchronize on the manager.
 */
package qnext.client.pending;

import java.util.ArrayList;
import java.util.logging.Level;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.ClientContext;
import qnext.client.user.PeerNode;

public final class PendingManager {
	protected static final long TRIGGER_DELAY_MS = 7000;
	protected static final long MAX_AGE_DAYS = 30;
	/**
	 * Thirty days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000; the L suffix is required
	 * because the value exceeds the int range.
	 */
	protected static final long MAX_AGE_MS = 2592000000L;
	/**
	 * Raw list of PendingEvent objects; getProxyObject hands out a snapshot array of it for
	 * persistence.
	 */
	protected ArrayList pendingEvents = new ArrayList();
	private ClientContext server = null;
	public void setServer(ClientContext c) {
		server = c;
	}
	public Object getProxyObject() {
		return pendingEvents.toArray();
	}
	/**
	 * Restores persisted events; null entries are skipped, and unlike the other add no save is
	 * triggered.
	 */
	public synchronized void add(Object[] o) {
		if(o != null) {
			LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, "Restoring " + o.length + " global pending events");
			for(int i=0; i<o.length; i++) if(o[i] != null) pendingEvents.add((PendingEvent)o[i]);
		}
	}
	/**
	 * Trims expired events first, then counts matches and fills an exact-size array in a second
	 * pass; any exception yields an empty array.
	 */
	private synchronized PendingEvent[] getEventsForUid(int UID) {
		long time = System.currentTimeMillis();
		try {
			int count = 0;
			//Trim elements older than the 30 day limit
			for(int i=pendingEvents.size()-1; i>=0; i--) {
				PendingEvent event = (PendingEvent)pendingEvents.get(i);
				// Walking from the end keeps indexes valid while remove shrinks the list; each
				// expired removal also saves the store.
				if((time - event.getTime()) > MAX_AGE_MS) remove(event);
			}
			for(int i=0; i<pendingEvents.size(); i++) if(((PendingEvent)pendingEvents.get(i)).getUID() == UID) count++;
			PendingEvent[] events = new PendingEvent[count];
			int j = 0;
			for(int i=0; i<pendingEvents.size(); i++) {
				PendingEvent event = (PendingEvent)pendingEvents.get(i);
				if(event.getUID() == UID) events[j++] = event;
			}
			return events;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return new PendingEvent[0];
	}

	/**
	 * Returns at once; delivery happens later on a new PendingTrigger thread.
	 */
	public void process(int UID) {
		new PendingTrigger(UID).start();
	}
	/**
	 * Each event is removed if the peer node is unknown, the owner menu is missing or the menu
	 * reports success, and retained if the peer is offline or the menu returns false. A failure on
	 * one event is printed and the loop continues with the next.
	 */
	private synchronized void deliverEvents(int UID) {
		PendingEvent[] events = getEventsForUid(UID);
		if(events.length > 0) LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, events.length + " events found for UID[" + UID + "]");
		for(int i=0; i<events.length; i++) {
			try {
				PeerNode node = server.getNetwork().getPeerNodes().getNodeList().getNode(UID);
				if(node == null) {
					//Remove this event, because the peer node was not found
					remove(events[i]);
					LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, events.length + "A peer node for UID[" + UID + "] was not found. [" + events[i] + "] discarded");
				} else if(node.isOnline()) {
					//Let the owner of the event process it
					PeerNodeMenu menu = server.getMenu(events[i].getOwner());
					if(menu != null) {
						// Age of the event in milliseconds, passed to the owner along with the
						// event.
						long diff = System.currentTimeMillis() - events[i].getTime();
						LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, events.length + "Sending " + events[i] + " for " + menu.getName() + " - UID[" + UID + "]");
						if(menu.processPendingEvent(events[i], diff)) {
							//Remove this event 
							remove(events[i]);
							LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, "Removing sent " + events[i]);
						} else {
							LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, "Unable to send " + events[i] + ". Event retained");
						}
					} else {
						//Remove pending events that have no owner
						LogFactory.getLogger(LogCategory.PENDING).log(Level.WARNING, "No event owner found for " + events[i] + ". Event removed");
						remove(events[i]);
					}
				} else {
					//Keep the event while the peer is not online
					LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, events.length + "The peer for UID[" + UID + "] is not online. [" + events[i] + "] retained");
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}
	/**
	 * Every removal writes the persistence store immediately.
	 */
	public synchronized void remove(PendingEvent e) {
		pendingEvents.remove(e);
		server.getPersistence().save();
	}
	/**
	 * Removes every event for the UID; the lookup also trims expired events of other UIDs.
	 */
	public synchronized void remove(int UID) {
		PendingEvent[] events = getEventsForUid(UID);
		for(int i=0; i<events.length; i++) {
			try {
				remove(events[i]);
			} catch(Exception e) {}
		}
	}
	/**
	 * Add a pending event to the list of pending event
	 * @param   owner - the name of the event owner
	 * @param   UID   - the UID to deliver the event to
	 * @param   data  - the event data to be sent
	 */
	public synchronized void add(String owner, int UID, Object data) {
		LogFactory.getLogger(LogCategory.PENDING).log(Level.INFO, "Adding " + owner + " event for UID[" + UID + "]: " + data);
		// The list is saved right after the add.
		pendingEvents.add(new PendingEvent(owner, UID, data));
		server.getPersistence().save();
	}
	/**
	 * Daemon thread, so a pending delay does not keep the JVM running.
	 */
	private class PendingTrigger extends Thread {
		private int UID = 0;
		public PendingTrigger(int UID) {
			super("Pending Events Trigger: " + UID);
			this.UID = UID;
			setDaemon(true);
		}
		@Override
		public synchronized void run() {
			//Delay before delivering the pending events of the UID
			try {
				// Waits on the thread's own monitor, which run holds because it is synchronized;
				// nothing notifies it, so it waits the full 7000 ms unless interrupted, and an
				// interrupt still leads to delivery.
				wait(TRIGGER_DELAY_MS);
			} catch (InterruptedException e) {
				
			}
			deliverEvents(UID);
		}
	}
}
