package qnext.client.pending;

import java.io.Serializable;

/**
 * A pending node event as it is saved between sessions: the node it belongs to (a user id, or
 * the unique path of a contact of an external network), the name of the menu handler that
 * restores it, the handler's data, and the owner (the persist listener) that saved it, if any.
 */
public class NodeEventPersist implements Serializable {

	private static final long serialVersionUID = 1L;

	public int UID = 0;
	public String uniquePath = null;
	public String handler;
	public Object data;
	/** The ID of the PeerNodePersistListener that saved the event; null for a contact's event. */
	public String owner = null;

	public NodeEventPersist(int uid, String handler, Object data) {
		this.UID = uid;
		this.handler = handler;
		this.data = data;
	}

	public NodeEventPersist(String uniquePath, String handler, Object data) {
		this.uniquePath = uniquePath;
		this.handler = handler;
		this.data = data;
	}
}
