package qnext.services.peernode;

import qnext.services.api.BroadcastNode;

/**
 * Receives the objects of the registered classes that peers send.
 *
 * @see PeerDataRegistry
 */
public interface PeerDataCallback {

	// handle an object a peer sent through the node; true if it was taken.

	public boolean parseData (BroadcastNode node, Object value);
}
