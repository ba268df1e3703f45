package qnext.external.services.common.network;

import qnext.external.services.common.base.ClientInfo;

/**
 * Handles the data a client receives; type is the type of the node it came from. The callback
 * answers the client's nodes.
 */
public interface ClientListener
{
	public boolean onDataReceived(ClientCallback callback, ClientInfo client, int type, Object data);
}
