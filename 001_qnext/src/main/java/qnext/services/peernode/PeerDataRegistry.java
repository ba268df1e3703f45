package qnext.services.peernode;

import java.util.ArrayList;

import qnext.services.api.BroadcastNode;

/**
 * The peer node menus that take objects of their own classes from peers register here; the
 * object a peer sends is handed to the callbacks registered for its class, in the order they
 * registered, until one takes it.
 */
public final class PeerDataRegistry {

	private static final ArrayList entries = new ArrayList();

	private PeerDataRegistry () { }

	// register an entry.

	public static void addPeerDataRegistryEntry (PeerDataRegistryEntry entry) {
		synchronized (entries) {
			entries.add(entry);
		}
	}

	// hand an object a peer sent to the callbacks of its class; true if one took it.

	public static boolean parseData (BroadcastNode node, Object value) {
		Object[] registered;
		synchronized (entries) {
			registered = entries.toArray();
		}
		for (int i = 0; i < registered.length; i++) {
			PeerDataRegistryEntry entry = (PeerDataRegistryEntry)registered[i];
			if (entry.accepts(value) && entry.getCallback().parseData(node, value))
				return true;
		}
		return false;
	}
}
