package qnext.external.services.common.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import qnext.external.services.common.AppConfig;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * A collection of subscriptions to a node with the same DUID.
 */
public class Subscriptions extends Subscription implements AppConfig, Disposable
{
	/**
	 * Keyed by filter, holding the latest Subscription for that filter, in the order the filters
	 * subscribed: the senders a node is given while it is made (a photo's image loader) are told
	 * of it before the requests that wait for it.
	 */
	private Map			subscriptions;
	private int			destroyState;	// 0: alive, 1: destroyed

	public Subscriptions()
	{
		super();
		this.subscriptions	= Collections.synchronizedMap(new LinkedHashMap());
		this.destroyState	= 0;
	}

	public void clearSubscriptions()
	{
		this.subscriptions.clear();
	}

	public void updateSubscription(Subscription subscription)
	{
		// An inactive update removes its filter's entry. An active one replaces any entry stored
		// under the same filter.
		boolean empty	= (false == subscription.isActive());
		Sink filter		= subscription.getFilter();
		synchronized (this)
		{
			if (false == empty)
			{
				subscriptions.put(filter, subscription);
			}
			else	// Not active - remove
			{
				subscriptions.remove(filter);
			}

			// The first update fixes the DUID. An update with a different DUID only logs a
			// warning, and its entry has already been stored above.
			if (null == this.duid)	// First subscription updates
			{
				this.duid = subscription.getDuid();
			}
			else if (false == this.duid.equals(subscription.getDuid()))
			{
				DebugLog.logWarning("Can't handle subscriptions for different DUIDs");
			}

			// Called while holding this lock. Java monitors are re-entrant, so the nested
			// synchronized block does not block.
			recomputeActive();
		}
	}

	private void recomputeActive()
	{
		Collection subscriptionsCopy = new LinkedList(); // Use copy so we don't block the table for too long
		synchronized (this)
		{
			subscriptionsCopy.addAll(subscriptions.values());
		}
		// Active only while at least one stored subscription is active. An empty table gives
		// false.
		active = false;
		for (Iterator it = subscriptionsCopy.iterator(); it.hasNext();)
		{
			Subscription currSub = (Subscription)it.next();
			if (true == currSub.isActive())
			{
				active = true;
				break;
			}
		}
	}

	/**
	 * A null or uninitialised node never reaches the filter.
	 */
	public final static void notifyFilter(AbstractNode node, Sink filter)
	{
		if ((null == node) || (false == node.isInitialized()))
		{
			return;
		}

		filter.accept(new AsyncResult(node));
	}

	public void dispatchTo(AbstractNode node)
	{
		Collection subscriptionsCopy = new LinkedList(); // Use copy so we don't block the table for too long
		synchronized (this)
		{
			// Notifies the filters, which are the table keys, and not the Subscription values.
			subscriptionsCopy.addAll(subscriptions.keySet());
		}
		for (Iterator it = subscriptionsCopy.iterator(); it.hasNext();)
		{
			Sink currFilter = (Sink)it.next();
			notifyFilter(node, currFilter);
		}
	}

	public boolean isEmpty()
	{
		return (0 == subscriptions.size());
	}

	public int size()
	{
		return subscriptions.size();
	}

	public void destroy()
	{
		// Only the first call gets past this check and clears the table. Later calls return at the
		// else branch or under the lock.
		if (0 == destroyState)
		{
			synchronized (this)
			{
				if (0 != destroyState)
				{
					return;
				}
				destroyState = 1;
			}
		}
		else if (1 == destroyState)
		{
			return;
		}

		if (null != subscriptions)
		{
			subscriptions.clear();
			subscriptions = null;
		}
	}
}
