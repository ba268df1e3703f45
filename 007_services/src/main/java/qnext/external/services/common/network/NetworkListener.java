package qnext.external.services.common.network;

import qnext.services.api.BroadcastNode;

/**
 * Takes the data that arrives on broadcast nodes.
 */
public interface NetworkListener
{
	/**
	 * False when the data cannot be unpacked or nobody takes it.
	 */
	public boolean dispatchData(BroadcastNode node, Object data);

	/**
	 * Opens the client's threads with the remote nodes, passing them data.
	 */
	public boolean registerClient(Object data);
}
