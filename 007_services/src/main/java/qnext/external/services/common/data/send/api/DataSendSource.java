package qnext.external.services.common.data.send.api;

import qnext.external.services.common.data.send.listener.DataSendListener;

/**
 * A node whose data is sent by a sender: it is told of the sender that takes it on and keeps it.
 */
public interface DataSendSource {
	/** The sender that last took the node on, or null. */
	public DataSendListener getSender();

	public void onSendEvent(DataSendListener listener);
}
