package qnext.external.services.common.base;

import java.util.Hashtable;

import qnext.external.services.common.network.NetworkHub;
import qnext.external.services.common.network.NodeHandler;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;
import qnext.services.api.CommonAPI;
import qnext.services.api.ServiceAPI;

// Keeps the clients of a service, indexed by remote peer id
public class ClientManager implements Disposable
{
	// client manager returning codes
	static public final int RESULT_OK = 0;
	/**
	 * Returned by parseClientData.
	 */
	static public final int RESULT_NO_CLIENT = 1;
	static public final int RESULT_ERROR = 2;
	
	// list of connected clients indexed by peer id
	protected Hashtable clients = new Hashtable<>();
	// API used to access internal service elements
	protected CommonAPI api;
	// Factory to create clients
	protected ServiceFactory clientFactory;

	// ---------------------------------------------------------------------------------------------
	public ClientManager(CommonAPI api, ServiceFactory f)
	{
		clientFactory = f;
		this.api = api;
	}
	
	// optional basic client manager
	public ClientManager(CommonAPI api)
	{
		clientFactory = null;
		this.api = api;
	}
	
	// ---------------------------------------------------------------------------------------------
	// quick access to frequently used information
	public int getUserID()
	{
		return getUserThreadId(api);
	}
	
	public static int getUserThreadId(CommonAPI api)
	{
		// -1 for a null API or one that is neither a ServiceAPI nor a ClientAPI.
		int userID = -1;
		if (api != null)
		{
			if (api instanceof ServiceAPI)
			{
				ServiceAPI sapi = (ServiceAPI) api;
				userID = sapi.getServerThreadID();
			}
			else if (api instanceof ClientAPI)
			{
				ClientAPI capi = (ClientAPI) api;
				userID = capi.getClientThreadID();
			}
		}
		else
		{
			DebugLog.log("getUserID called with null api", LogLevel.WARNING, false);
		}
		return userID;
	}
	
	/**
	 * Get ID of peer related to node object
	 * @param api - service/client API
	 * @param node - received node
	 * @return peer ID, -1 if error
	 */
	public static int getPeerId(CommonAPI api, BroadcastNode node)
	{
		int peerId = -1;
		if ((api != null) && (node != null))
		{
			if (api instanceof ServiceAPI)
			{
				ServiceAPI sapi = (ServiceAPI) api;
				peerId = sapi.getActiveThreadID(node);
			}
			else if (api instanceof ClientAPI)
			{
				ClientAPI capi = (ClientAPI) api;
				peerId = capi.getActiveThreadID(node);
			}
		}
		else
		{
			DebugLog.log("getRemotePeerID called with null api or broadcastNode", LogLevel.WARNING, false);
		}
		return peerId;
	}
	
	/**
	 * Get ID of api related object
	 * @param api - service/client API
	 * @return thread ID, -1 if error
	 */
	public static int getLocalThreadId(CommonAPI api)
	{
		// Same lookup as getUserThreadId but without the null warning; null yields -1.
		int userID = -1;
		if (api instanceof ServiceAPI)
		{
			ServiceAPI sapi = (ServiceAPI) api;
			userID = sapi.getServerThreadID();
		}
		else if (api instanceof ClientAPI)
		{
			ClientAPI capi = (ClientAPI) api;
			userID = capi.getClientThreadID();
		}
		return userID;
	}
	
	public static String getZoneName(CommonAPI api)
	{
		// Throws on a null API.
		return api.getZoneName();
	}
	
	public String getZone()
	{
		return getZoneName(api);
	}
	
	protected static String getUserName(CommonAPI api, int userID)
	{
		String userName = null;
		// A ClientAPI returns its own client name whatever the id; -1 always gives null.
		if (userID != -1)
		{
			if (api instanceof ServiceAPI)
			{
				ServiceAPI sapi = (ServiceAPI) api;
				userName = sapi.getUser(userID);
			}
			else if (api instanceof ClientAPI)
			{
				ClientAPI capi = (ClientAPI) api;
				userName = capi.getClientName();
			}
		}
		return userName;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Return existing or create new KBaseClient associated to peer id from node 
	public synchronized KBaseClient getOrCreateClient(boolean waitUntilNewNodeIsDone, BroadcastNode node, Object clientData)
	{
		// A -1 peer id or a destroyed manager yields null without creating anything.
		int peerId = getPeerId(api, node);
		KBaseClient kCli = null;
		
		if (clients != null && peerId != -1)
		{
			// find client
			Integer key = new Integer(peerId);
			Object value = clients.get(key);
			
			// An entry of another type is treated as missing and replaced.
			if (value != null && value instanceof KBaseClient)
			{
				kCli = (KBaseClient) value;
			}
			
			// not found -> create
			if (kCli == null)
			{
				if (clientFactory != null)
				{
					kCli = clientFactory.newClientObject(api, node, clientData);
				}
				else
				{
					kCli = new KBaseClient(api, node);
				}
				// associate the new client to peer id -> key
				clients.put(key, kCli);
			}
			// Get client handler
			if (kCli != null)
			{
				// Called for existing clients too, so each new node of a known peer gets its own
				// handler.
				kCli.getNodeHandler(waitUntilNewNodeIsDone, node);
				// drop failed client
				if (!kCli.isAllowed())
				{
					// Removal also destroys the client.
					removeClient(kCli.getPeerID());
					return null;
				}
			}
		}
		return kCli;
	}
	
	public synchronized KBaseClient getOrCreateDefaultClient(BroadcastNode node, Object clientData)
	{
		return getOrCreateClient(NetworkHub.DEFAULT_ACCEPT, node, clientData);
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Remove node from client structures and, if node was last node belonging to this client,
	 * destroy this client structure
	 * @param node node to remove
	 * @return removed node handler, null if none
	 */
	public synchronized NodeHandler removeClientNode(BroadcastNode node)
	{
		NodeHandler nodeHandler = null;
		KBaseClient client = findClientByNode(node);
		if (client != null)
		{
			nodeHandler = client.getNetworkHub().removeHandler(node);
			// The client is removed and destroyed only when its last node handler is gone.
			if (client.getNetworkHub().getHandlerCount() == 0)
			{
				removeClient(client.getPeerID());
			}
		}
		return nodeHandler;
	}
	
	public synchronized KBaseClient removeClient(int peerId)
	{
		KBaseClient kCli = null;
		
		if (clients != null && peerId != -1)
		{
			// find client
			kCli = (KBaseClient) clients.remove(new Integer(peerId));
			if (kCli != null)
			{
				kCli.destroy();
			}
		}
		return kCli;
	}
	
	public synchronized KBaseClient findClient(int peerId)
	{
		KBaseClient kCli = null;
		
		if (clients != null && peerId != -1)
		{
			// find client
			Object kCliObj = clients.get(new Integer(peerId));
			if (kCliObj != null)
			{
				kCli = (KBaseClient) kCliObj;
			}
		}
		return kCli;
	}
	
	/**
	 * Returns clients count or 0 when destroyed
	 */
	public synchronized int getClientCount()
	{
		return (null == clients) ? 0 : clients.size();
	}
	public KBaseClient findClientByNode(BroadcastNode node)
	{
		return findClient(getPeerId(api, node));
	}
	
	// ---------------------------------------------------------------------------------------------
	/* Parse and dispatch data to proper client callback
	 * 
	 */
	public int parseClientData(BroadcastNode node, Object data)
	{
		// Not synchronized itself; the lookup takes the manager lock, the dispatch runs outside
		// it.
		KBaseClient kCli = findClientByNode(node);
		if (kCli == null)
		{
			return RESULT_NO_CLIENT;
		}
		boolean success = kCli.dispatchData(node, data);
		// RESULT_NO_CLIENT when the node's peer has no client, RESULT_ERROR when dispatch returns
		// false.
		return success ? RESULT_OK : RESULT_ERROR;
	}

	public synchronized void destroy() 
	{
		Disposer.dispose(clients);
		// After destroy, lookups return null and getClientCount returns 0.
		clients = null;
	}
}
