package qnext.external.services.common.data.send;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import qnext.external.services.common.cache.AssetStore;
import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.DataRecord;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.common.data.node.NodeResolver;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.command.core.ItemHandler;

/**
 * The sending (server) side of a node tree. Node extraction runs between beginUpdate and
 * endUpdate; every successful beginUpdate is matched by one endUpdate. Each node the tree creates
 * is handed to the source, which extracts its data.
 */
public class Sender extends NodeCache {
	private ItemHandler source;
	private int updates = 0;
	private volatile boolean closed = false;
	/** On a thread that tells a node's subscribers of it: the duids they ask for meanwhile. */
	private final ThreadLocal asked = new ThreadLocal();
	/** The duids whose node a thread creates now: another thread that asks for one does not. */
	private final Set creating = new HashSet();

	public Sender() {
		super();
	}

	public Sender(AssetStore cache) {
		super(cache);
	}

	/**
	 * The handler that fills each node the tree creates.
	 */
	public void setSource(ItemHandler source) {
		synchronized (this) {
			this.source = source;
		}
	}

	public ItemHandler getSource() {
		synchronized (this) {
			return source;
		}
	}

	/**
	 * False when the tree takes no more updates.
	 */
	public boolean beginUpdate() {
		synchronized (this) {
			if (closed) {
				return false;
			}
			updates++;
			return true;
		}
	}

	public void endUpdate() {
		synchronized (this) {
			if (updates > 0) {
				updates--;
			}
		}
	}

	/**
	 * Creates the root node of the tree, keeps it and has the source extract it.
	 */
	public void loadRoot() throws LoadException {
		RootNode root = createRoot();
		registerNode(root);
		extract(root);
	}

	/**
	 * Starts or stops the delivery of a node to the subscription's sink. A node the tree does not
	 * hold yet is created first: the root, or a node whose type the resolver or the child list of
	 * its parent knows. A node asked for while subscribers are told of another is created once
	 * they all have been told.
	 */
	public void onNodeEvent(Subscription subscription) {
		if (subscription.isActive() && !closed && null == duidToNode(subscription.getDuid())) {
			List later = (List) asked.get();
			if (null == later) {
				createNode(subscription.getDuid());
			} else {
				later.add(subscription.getDuid());
			}
		}
		super.onNodeEvent(subscription);
	}

	/**
	 * Tells the node's subscribers of it, then creates the nodes they asked for: the node's parts
	 * (a photo's image loader takes the tile tree from it) are told of it before a node of its sub
	 * tree is made, whatever order its subscribers came in.
	 */
	public void notifyNode(AbstractNode node) {
		if (null != asked.get()) {
			super.notifyNode(node);
			return;
		}
		List later = new ArrayList();
		asked.set(later);
		try {
			super.notifyNode(node);
		} finally {
			asked.remove();
		}
		for (Iterator it = later.iterator(); it.hasNext() && !closed;) {
			createNode((Duid) it.next());
		}
	}

	private void createNode(Duid duid) {
		synchronized (creating) {
			if (false == creating.add(duid)) {
				return;
			}
		}
		try {
			if (null == duidToNode(duid)) {
				createNewNode(duid);
			}
		} finally {
			synchronized (creating) {
				creating.remove(duid);
			}
		}
	}

	private void createNewNode(Duid duid) {
		if (RootNode.ROOT_DUID.equals(duid)) {
			try {
				loadRoot();
			} catch (LoadException e) {
				DebugLog.logException(e);
			}
			return;
		}
		NodeResolver resolver = getDuidParentNodeRelation().getListener();
		Tuid tuid = (null == resolver) ? null : resolver.findNodeType(duid);
		Collection parents = getDuidParentNodeRelation().getByDuid(duid);
		Duid parent = (null == parents || parents.isEmpty()) ? null : (Duid) parents.iterator().next();
		if (null == tuid && null != parent) {
			tuid = findChildType(parent, duid);
		}
		if (null == tuid) {
			return;
		}
		try {
			AbstractNode node = createNodeAs(new DataRecord(tuid, duid, DataVersion.getZero()), parent, getSide());
			registerNode(node);
			extract(node);
		} catch (LoadException e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * The type of a child as its parent's child list records it; null when the parent is not held.
	 */
	private Tuid findChildType(Duid parent, Duid child) {
		AbstractNode parentNode = duidToNode(parent);
		if (false == parentNode instanceof NodeContainer) {
			return null;
		}
		DataRecord record = ((NodeContainer) parentNode).getChildList().getChildByDuid(child);
		return (null == record) ? null : record.getTuid();
	}

	/**
	 * Has the source attach the node's senders (or fill the node), then finishes a node the source
	 * has not initialized, which hands it to its senders.
	 */
	private void extract(AbstractNode node) {
		ItemHandler handler = getSource();
		if (null != handler) {
			handler.handleItem(node);
			if (false == node.isInitialized()) {
				node.onFinish();
			}
		}
	}

	public void destroy() {
		synchronized (this) {
			closed = true;
			source = null;
		}
		super.destroy();
	}
}
