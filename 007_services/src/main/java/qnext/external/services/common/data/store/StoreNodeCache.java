package qnext.external.services.common.data.store;

import java.util.ArrayList;
import java.util.List;

import qnext.external.services.common.cache.AssetStore;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.Subscriptions;
import qnext.external.services.common.data.interf.DataConsumer;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.receive.Receiver;

/**
 * The node tree of a receiving (client) side, kept in an asset store; the store may be null when
 * the client runs without a cache. The nodes it does not hold are asked for from the sending side
 * through its requests consumer (see ReceiveCommand).
 */
public class StoreNodeCache extends NodeCache implements Receiver {
	private volatile DataConsumer requests;
	/** The subscriptions made before the requests consumer was set, handed on when it is. */
	private final List waiting = new ArrayList();

	public StoreNodeCache(AssetStore store) {
		super(store);
	}

	/**
	 * Takes the subscriptions to nodes the tree does not hold, and the end of subscriptions.
	 */
	public void setRequests(DataConsumer requests) {
		Object[] early;
		synchronized (waiting) {
			this.requests = requests;
			early = (null == requests) ? new Object[0] : waiting.toArray();
			waiting.clear();
		}
		for (int i = 0; i < early.length; i++) {
			requests.consume(early[i]);
		}
	}

	/**
	 * A subscription to a node the tree does not hold, or the end of the last subscription to a
	 * node (other views of the tree may still await it), is handed on to the requests consumer as
	 * well.
	 */
	public void onNodeEvent(Subscription subscription) {
		boolean missing = null == duidToNode(subscription.getDuid());
		super.onNodeEvent(subscription);
		Subscriptions subscribers = getSubscriptionList(subscription.getDuid());
		boolean wanted = null != subscribers && subscribers.isActive();
		DataConsumer current;
		synchronized (waiting) {
			current = requests;
			if (null == current && ((missing && subscription.isActive()) || false == wanted)) {
				waiting.add(subscription);
			}
		}
		if (null != current && ((missing && subscription.isActive()) || false == wanted)) {
			current.consume(subscription);
		}
	}
}
