/*
 * Keeps the listeners for one broadcast node and tells each of them the node is closing when the
 * peer thread shuts down. The set is registered as that thread's shutdown callback only while it
 * holds at least one listener.
 */
package qnext.client.server;

import java.util.ArrayList;
import java.util.List;

import qnext.services.api.BroadcastNode;
import qnext.services.api.BroadcastNodeListener;

public final class BroadcastNodeListenerSet implements PeerThread.ShutDownCallback
{
	private final List listeners = new ArrayList();
	private PeerThread thread;
	private BroadcastNode node;
	
	public BroadcastNodeListenerSet(BroadcastNode node, PeerThread t)
	{
		this.node = node;
		thread = t;
	}
	
	/**
	 * A duplicate listener is ignored and true is returned. Only the first listener added
	 * registers the shutdown callback, and the result of that registration is returned.
	 */
	public boolean addListener(BroadcastNodeListener listener)
	{
	    synchronized(listeners)
		{
			if (listeners.contains(listener) == false)
			{
				listeners.add(listener);
				
				if (listeners.size() == 1)
					return thread.addShutDownCallback(this);
			}
			
			return true;
		}
	}
	
	public void removeListener(BroadcastNodeListener listener)
	{
	    synchronized(listeners)
		{
			if (listeners.contains(listener))
			{
				listeners.remove(listener);
				
				// Dropping the last listener unregisters the callback that was registered when the
				// first listener was added.
				if (listeners.size() == 0)
					thread.removeShutDownCallback(this);
			}
		}
	}
	
	public void threadShutDownCallback(PeerThread t)
	{
		Object[] objects;
		
		synchronized(listeners)
		{
			// The list is copied and cleared under the lock, and the listeners are called after
			// the lock is released, so a listener can call back into this set without blocking.
			objects = listeners.toArray();
			listeners.clear();
		}
		
		for (int i=0; i<objects.length; i++)
		{
			((BroadcastNodeListener)objects[i]).broadcastNodeClosing(node);
		}
	}
}
