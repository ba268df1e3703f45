package qnext.client.pending;

import java.io.Serializable;

/**
 * An event kept for a user until it can be delivered: the owner (the name of the menu that
 * delivers it), the user id it goes to, its data and when it was made. It is saved with the
 * pending events between sessions.
 */
public class PendingEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String owner;
	private final int UID;
	private final Object data;
	private final long time;

	public PendingEvent(String owner, int UID, Object data) {
		this.owner = owner;
		this.UID = UID;
		this.data = data;
		this.time = System.currentTimeMillis();
	}

	public String getOwner() {
		return owner;
	}

	public int getUID() {
		return UID;
	}

	public Object getData() {
		return data;
	}

	/**
	 * When the event was made, in ms since 1970.
	 */
	public long getTime() {
		return time;
	}
}
