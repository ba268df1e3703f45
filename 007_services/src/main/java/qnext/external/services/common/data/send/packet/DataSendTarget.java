package qnext.external.services.common.data.send.packet;

import qnext.external.services.common.data.send.listener.DataSendListener;

/**
 * A node that is handed the listeners that send its data.
 */
public interface DataSendTarget {
	public void onSendEvent(DataSendListener listener);
}
