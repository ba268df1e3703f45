package qnext.external.services.common.data.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * The parent links between the nodes of a node cache, by Duid, both ways, and the subscriptions
 * made to nodes the cache does not hold yet.
 */
public class DuidParentRelation implements Disposable {
	private final NodeCache cache;
	private final Map parentsByChild = new HashMap();
	private final Map childrenByParent = new HashMap();
	private final Map pendingSubscriptions = new HashMap();

	private NodeResolver resolver;

	public DuidParentRelation(NodeCache cache) {
		this.cache = cache;
	}

	/**
	 * The resolver that tells the type and title of items the cache doesn't hold yet.
	 */
	public void setListener(NodeResolver resolver) {
		synchronized (cache) {
			this.resolver = resolver;
		}
	}

	public NodeResolver getListener() {
		synchronized (cache) {
			return resolver;
		}
	}

	private static void link(Map map, Duid key, Duid value) {
		Set set = (Set) map.get(key);
		if (null == set) {
			set = new LinkedHashSet();
			map.put(key, set);
		}
		set.add(value);
	}

	private static void unlink(Map map, Duid key, Duid value) {
		Set set = (Set) map.get(key);
		if (null != set) {
			set.remove(value);
			if (set.isEmpty()) {
				map.remove(key);
			}
		}
	}

	/**
	 * Links child to parent.
	 */
	public void update(Duid child, NodeContainer parent) {
		synchronized (cache) {
			link(parentsByChild, child, parent.getDuid());
			link(childrenByParent, parent.getDuid(), child);
		}
	}

	/**
	 * Drops the link of child to parent, as when the child leaves the parent's child list.
	 */
	public void setParent(Duid child, Duid parent) {
		synchronized (cache) {
			unlink(parentsByChild, child, parent);
			unlink(childrenByParent, parent, child);
		}
	}

	/**
	 * Drops every link of child to its parents.
	 */
	public void clearParent(Duid child) {
		synchronized (cache) {
			Set parents = (Set) parentsByChild.remove(child);
			if (null != parents) {
				for (Iterator it = parents.iterator(); it.hasNext();) {
					unlink(childrenByParent, (Duid) it.next(), child);
				}
			}
		}
	}

	/**
	 * The Duids of the parents of child, or null when it has none.
	 */
	public Collection getByDuid(Duid child) {
		synchronized (cache) {
			Set parents = (Set) parentsByChild.get(child);
			return (null == parents) ? null : new ArrayList(parents);
		}
	}

	/**
	 * The Duids of the children of parent, or null when it has none.
	 */
	public Collection getChildDuids(Duid parent) {
		synchronized (cache) {
			Set children = (Set) childrenByParent.get(parent);
			return (null == children) ? null : new ArrayList(children);
		}
	}

	public void removeRelations(Collection children) {
		for (Iterator it = children.iterator(); it.hasNext();) {
			clearParent((Duid) it.next());
		}
	}

	/**
	 * Forgets duid as a child and as a parent, with its pending subscription.
	 */
	public void removeDuid(Duid duid) {
		synchronized (cache) {
			clearParent(duid);
			Set children = (Set) childrenByParent.remove(duid);
			if (null != children) {
				for (Iterator it = children.iterator(); it.hasNext();) {
					unlink(parentsByChild, (Duid) it.next(), duid);
				}
			}
			pendingSubscriptions.remove(duid);
		}
	}

	/**
	 * Keeps a subscription made to a node the cache does not hold yet.
	 */
	public void addSubscription(Subscription subscription) {
		synchronized (cache) {
			pendingSubscriptions.put(subscription.getDuid(), subscription);
		}
	}

	public void destroy() {
		synchronized (cache) {
			parentsByChild.clear();
			childrenByParent.clear();
			pendingSubscriptions.clear();
		}
	}
}
