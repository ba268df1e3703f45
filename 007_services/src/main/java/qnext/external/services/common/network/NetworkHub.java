package qnext.external.services.common.network;

import java.util.Vector;

import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * The broadcast nodes of one client, each with a NodeHandler.
 */
public class NetworkHub implements Disposable
{
	/** Handlers are made without waiting for the node's setup. */
	public static final boolean DEFAULT_ACCEPT = false;

	private final Vector handlers = new Vector();
	private int nextTag = 1;

	public synchronized NodeHandler findHandler(BroadcastNode node)
	{
		for (int i = 0; i < handlers.size(); i++)
		{
			NodeHandler handler = (NodeHandler) handlers.get(i);
			// each call of the peer layer wraps the link in a new node
			if (handler.getNode().getThread() == node.getThread())
			{
				return handler;
			}
		}
		return null;
	}

	/**
	 * The handler of node, made if the node has none; a handler made while waitUntilNewNodeIsDone
	 * is of TYPE_NEW.
	 */
	public synchronized NodeHandler getOrCreateHandler(boolean waitUntilNewNodeIsDone, BroadcastNode node)
	{
		NodeHandler handler = findHandler(node);
		if (null == handler)
		{
			handler = new NodeHandler(node, nextTag++, waitUntilNewNodeIsDone ? NodeHandler.TYPE_NEW : NodeHandler.TYPE_DEFAULT);
			handlers.add(handler);
		}
		return handler;
	}

	public synchronized NodeHandler removeHandler(BroadcastNode node)
	{
		NodeHandler handler = findHandler(node);
		if (null != handler)
		{
			handlers.remove(handler);
		}
		return handler;
	}

	public synchronized int getHandlerCount()
	{
		return handlers.size();
	}

	/** Data goes to the one node of the hub. */
	public static final int TRANSPORT_SINGLE = 0;
	/** Data goes to every node of the hub (more than one). */
	public static final int TRANSPORT_BROADCAST = 1;

	/**
	 * TRANSPORT_BROADCAST while the hub has more than one node, else TRANSPORT_SINGLE.
	 */
	public synchronized int getTransportMode()
	{
		return (handlers.size() > 1) ? TRANSPORT_BROADCAST : TRANSPORT_SINGLE;
	}

	/**
	 * Sends data to the node of nodeTag, or to every node for tag 0; true when every send went
	 * through and there was a node to send to.
	 */
	public boolean sendTo(int nodeTag, Object data)
	{
		Object[] all;
		synchronized (this)
		{
			all = handlers.toArray();
		}
		boolean sent = false;
		boolean ok = true;
		for (int i = 0; i < all.length; i++)
		{
			NodeHandler handler = (NodeHandler) all[i];
			if (0 == nodeTag || handler.getTag() == nodeTag)
			{
				sent = true;
				ok = handler.send(data) && ok;
			}
		}
		return sent && ok;
	}

	/**
	 * Creates the client's thread on each node, associating data with it.
	 */
	public boolean addClient(ClientAPI api, Object data)
	{
		Object[] all;
		synchronized (this)
		{
			all = handlers.toArray();
		}
		boolean ok = all.length > 0;
		for (int i = 0; i < all.length; i++)
		{
			ok = api.createThread(((NodeHandler) all[i]).getNode(), data) && ok;
		}
		return ok;
	}

	public synchronized void destroy()
	{
		handlers.clear();
	}
}
