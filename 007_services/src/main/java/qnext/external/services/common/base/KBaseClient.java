package qnext.external.services.common.base;

import qnext.external.services.common.network.ClientCallback;
import qnext.external.services.common.network.ClientListener;
import qnext.external.services.common.network.NetworkHub;
import qnext.external.services.common.network.NetworkListener;
import qnext.external.services.common.network.NodeHandler;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.api.CommonAPI;

// Wrapper for Client API that holds the listener notified on
// 	data received by the node handlers of this client
public class KBaseClient implements NetworkListener, ClientInfo, Disposable
{
	// client information
	protected CommonAPI api;
	protected int threadId;
	protected int peerId;
	protected String peerName;
	
	// networking layer
	protected NetworkHub networkHub;
	protected ClientCallback callback;
	protected ClientListener listener;
	
	// Creates the client for the peer behind the given node
	protected KBaseClient(CommonAPI api, BroadcastNode node)
	{
		// Ids and name are read once here, so getPeerID and getPeerName keep the values from
		// construction.
		this.api = api;
		// networking layer
		networkHub = new NetworkHub();
		callback = new CallbackSender();
		
		// Both ids are -1 when the API is neither a ServiceAPI nor a ClientAPI, and a -1 peer id
		// leaves peerName null.
		threadId = ClientManager.getLocalThreadId(api);
		peerId = ClientManager.getPeerId(api, node);
		peerName = ClientManager.getUserName(api, peerId);
	}
	
	public boolean isSelfPeer()
	{
		// True when the node belongs to this side itself; two -1 ids also compare equal.
		return  threadId == peerId;
	}
	
	protected boolean isAllowed()
	{
		// ClientManager drops and destroys the client when this returns false, right after its
		// node handler is created.
		return true;
	}
	
	public NetworkHub getNetworkHub()
	{
		return networkHub;
	}
	
	public ClientCallback getCallback()
	{
		return callback;
	}
	
	public void setListener(ClientListener listener)
	{
		this.listener = listener;
	}
	
	// ---------------------------------------------------------------------------------------------
	// quick access to frequently used information
	public int getUserID()
	{
		return ClientManager.getUserThreadId(api);
	}
	
	public String getUserName()
	{
		return ClientManager.getUserName(api, ClientManager.getUserThreadId(api));
	}
	
	/* (non-Javadoc)
	 * @see qnext.external.services.common.base.ClientInfo#getPeerID()
	 */
	public int getPeerID()
	{
		return peerId;
	}
	
	public String getPeerName()
	{
		return peerName;
	}
	
	public String getZoneName()
	{
		return ClientManager.getZoneName(api);
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public Object getClientData()
	{
		return null;
	}
	
	public Object getClientState()
	{
		return null;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Parse client-received data and dispatch it to the registered listener
	public boolean dispatchData(BroadcastNode node, Object data)
	{
		// Returns false when no handler matches the node or no listener is set.
		boolean res = false;
		NodeHandler nh = networkHub.findHandler(node);
		if ((nh != null) && (listener != null))
		{
			Object unpackedData = nh.process(data, listener.getClass().getClassLoader());
			// Null data is passed on as null; only non-null data that fails to unpack is refused.
			if ((data != null) && (unpackedData == null))
				return false;	// data could not be unpacked
			res = listener.onDataReceived(getCallback(), this, nh.getType(), unpackedData);
		}
		return res;
	}

	/**
	 * Add new client to be used for data transfer
	 * @param data client info
	 * @return true - added, false - failed
	 */
	public synchronized boolean registerClient(Object data)
	{
		boolean res = false;
		// Only a client-side API can add clients; with a ServiceAPI this returns false.
		if (api instanceof ClientAPI)
		{
			ClientAPI capi = (ClientAPI)api;
			res = networkHub.addClient(capi, data);
		}
		return res;
	}
	
	/**
	 * Create or return NodeHandler related to particular client node and specified waitUntilNewNodeIsDone flag
	 * @param waitUntilNewNodeIsDone receiving data flags, to notify client
	 * @param node handled node
	 * @return existing or new NodeHandler
	 */
	protected NodeHandler getNodeHandler(boolean waitUntilNewNodeIsDone, BroadcastNode node)
	{
		return networkHub.getOrCreateHandler(waitUntilNewNodeIsDone, node);
	}
	
	// ---------------------------------------------------------------------------------------------
	// sends data through the network hub of this client
	private class CallbackSender implements ClientCallback
	{
		public boolean sendData(Object data)
		{
			// Plain send is a send to node tag 0.
			return sendDataTo(0, data);
		}
		public boolean sendDataTo(int nodeTag, Object data)
		{
			return networkHub.sendTo(nodeTag, data);
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// implement Disposable for correct resources releasing
	public synchronized void destroy() 
	{
		// Synchronized like registerClient, so a client is not added while the hub is being
		// disposed.
		Disposer.dispose(networkHub);
	}
}
