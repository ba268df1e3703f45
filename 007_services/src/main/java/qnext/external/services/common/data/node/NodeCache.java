/*
 * Keeps the live nodes of one tree keyed by Duid, each slot pairing a node reference with that
 * node's subscriptions. registerNode also ties a phantom reference to each node. Once the JVM
 * enqueues that reference, collectFreeNodes, which runs on every lookup and registration, removes
 * the node's slot, and for node types also its children's slots and relations, then tells the
 * listener with a zero-version record. init must run before use because it creates the maps, and
 * after destroy the event and collection paths return early. The node and lookup Tuid sets are
 * static and shared by all caches.
 */
package qnext.external.services.common.data.node;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import qnext.external.services.common.cache.AssetStore;
import qnext.external.services.common.data.DataVersion;
import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.Subscriptions;
import qnext.external.services.common.data.Tuid;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.interf.NodeListener;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.receive.Receiver;
import qnext.external.services.common.data.ref.CachedValue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.lib.util.core.dispose.Disposable;
import qnext.external.services.lib.util.core.dispose.Disposer;

/**
 * Stores a cache of Nodes for a given tree/graph.
 */
public class NodeCache implements Disposable {
    protected static final boolean DEBUG = false;
    /**
     * Read once at class load; when set, collectNode logs the running count on every 200th
     * collection, for example at 200 and 400.
     */
    public static final boolean TRACE_NODE_GC;

    static {
        TRACE_NODE_GC = DebugLog.getFlag("TraceNodeGC", false);
    }

    /**
     * Left null by the no-arg constructor; setCache only accepts calls coming from test code.
     */
    AssetStore cache;
    /**
     * Fixed at construction from the runtime class, as decided by sideOf.
     */
    private final NodeRole side;
    /**
     * Maps Duid to NodeSlot; a slot can exist without a node when only subscriptions were
     * recorded. Created by init and nulled by destroy.
     */
    private Map nodeSlots;
    /**
     * Maps each PhantomReference to the DataRecord captured at registration, because a phantom
     * reference never yields its node. phantomRefs below is the inverse keyed by Duid, and every
     * add or remove touches both maps.
     */
    private Map phantomInfo;
    private Map phantomRefs;
    /**
     * Receives each registered node's phantom reference once that node is unreachable; only
     * collectFreeNodes drains it.
     */
    private ReferenceQueue refQueue;
    /**
     * Counts only collections found through refQueue; collectRefFor does not add to it.
     */
    private int gcCount;
    // 0: active, 1: destroyed
    private int state = 0;
    private KeyEventPostProcessor keyProcessor;
    protected DuidParentRelation parentRelation;
    protected transient NodeListener listener;

    /**
     * Created lazily and shared by every cache; collectNode removes children only for Tuids in
     * this set.
     */
    private static TreeSet nodeTuids;
    private static TreeSet lookupTuids;

    /**
     * Creates a NodeCache with defaults.
     */
    public NodeCache() {
        super();
        // During construction the object already has its runtime class, so a Sender or Receiver
        // subclass gets its role here. The maps do not exist until init runs.
        side = sideOf(this);
    }

    /**
     * Creates a NodeCache based on given cache.
     */
    public NodeCache(AssetStore cache) {
        this();
        this.cache = cache;
    }


    /**
     * Calling it again replaces every map, which drops all slots and pending phantom pairs.
     */
    public void init() {
        createDuidParentNodeRelation();
        nodeSlots = new HashMap();
        phantomInfo = new HashMap();
        phantomRefs = new HashMap();
        refQueue = new ReferenceQueue();
    }

    protected void createDuidParentNodeRelation() {
        parentRelation = new DuidParentRelation(this);
    }

    public NodeRole getSide() {
        return side;
    }

    public AssetStore getCache() {
        return cache;
    }

    public void setCache(AssetStore cache) {
        // Checks the caller's path; any caller whose package path lacks ".test." gets
        // IllegalStateException.
        if (false == DebugLog.getCallerPath().contains(".test.")) {
            throw new IllegalStateException("Not a test routine?");
        }
        this.cache = cache;
    }

    public DuidParentRelation getDuidParentNodeRelation() {
        return parentRelation;
    }

    public void setListener(NodeListener listener) {
        this.listener = listener;
    }

    public NodeListener getListener() {
        return listener;
    }

    /**
     * Change notification for a node.
     */
    public void onNodeEvent(Subscription duidAsSubscription) {
        AbstractNode targetNode;
        Duid duid = duidAsSubscription.getDuid();
        // Read before locking so that the filter step after the lock knows whether the
        // subscription has ended.
        boolean removeSubscription = !duidAsSubscription.isActive();
        synchronized (this) {
            if (1 == state) {
                return;
            }
            // This lookup also drains the reference queue.
            targetNode = duidToNode(duid);
            // When there is no live node but a phantom pair is still registered, the node is
            // cleaned up now instead of waiting for the queue.
            if (null == targetNode) {
                collectRefFor(duid);
            }
            Subscriptions nodeSubscribers = getSubscriptionList(duid);
            if (null == nodeSubscribers) {
                nodeSubscribers = createSubscriptionList(duid);
            }

            nodeSubscribers.updateSubscription(duidAsSubscription);

            // Without a node, only an active subscription is recorded in the parent relation; with
            // a node, listeners hear of the change at once.
            if (null == targetNode) {
                if (true == duidAsSubscription.isActive()) {
                    getDuidParentNodeRelation().addSubscription(duidAsSubscription);
                }
            } else {
                fireNodeChange(targetNode);
            }
        }

        // Runs after the monitor is released, so the filter callback does not hold this cache's
        // lock; an ended subscription's filter is not notified.
        if (null != targetNode) {
            Sink removalFilter = duidAsSubscription.getFilter();
            if (false == removeSubscription) {
                Subscriptions.notifyFilter(targetNode, removalFilter);
            }
        }

    }

    /**
     * Hands the node to every subscriber recorded in its slot; a null node is ignored.
     */
    public void notifyNode(AbstractNode node) {
        if (null == node) {
            return;
        }
        Duid duid = node.getDuid();

        getSubscriptionList(duid).dispatchTo(node);
    }

    /**
     * Returns null when there is no slot, the slot's reference was cleared, or the referent is
     * gone. Each lookup also runs collectFreeNodes after the node has been read.
     */
    public AbstractNode duidToNode(Duid duid) {
        AbstractNode node = null;
        synchronized (this) {
            NodeSlot entry = (NodeSlot) nodeSlots.get(duid);
            if (null != entry) {
                node = entry.getNode();
            }
            // Provide for incremental gc
            collectFreeNodes();
        }

        return node;
    }

    /**
     * Returns null when no slot exists; the list itself is returned and used outside the lock.
     */
    public Subscriptions getSubscriptionList(Duid forDuid) {
        NodeSlot entry;
        synchronized (this) {
            entry = (NodeSlot) nodeSlots.get(forDuid);
            if (null == entry) {
                return null;
            }
        }
        return entry.getSubscriptions();
    }

    /**
     * Creates a node-less slot when none exists; an existing slot is reused with a warning, so the
     * result is never null.
     */
    public Subscriptions createSubscriptionList(Duid forDuid) {
        Subscriptions subscriptions;
        NodeSlot entry;
        synchronized (this) {
            entry = (NodeSlot) nodeSlots.get(forDuid);
            if (null == entry) {
                entry = new NodeSlot();
                nodeSlots.put(forDuid, entry);
            } else {
                DebugLog.warn("NodeSubscriptionList already exists for " + forDuid);
            }
            subscriptions = entry.getSubscriptions();
        }

        return subscriptions;
    }

    /**
     * Sets whether the cached node is held strongly or may go to GC if not used somewhere else.
     */
    public void releaseNode(Duid duid, boolean force) {
        synchronized (this) {
            NodeSlot entry = (NodeSlot) nodeSlots.get(duid);
            if (null == entry) {
                return;
            }
            AbstractNode target = duidToNode(duid);
            if (null == target && true == force) {
                DebugLog.log("     NODE ALREADY GONE: " + duid, DebugLog.LogLevel.WARN, false);
            }
            CachedValue ref = entry.getRef();
            // A slot without a reference, such as one made by createSubscriptionList, is left
            // unchanged.
            if (null != ref) {
                ref.setStrong(force);
            }
        }
    }

    public void removePhantomRef(Duid duid) {
        Reference oldPhantomNodeRef;
        synchronized (this) {
            oldPhantomNodeRef = (Reference) phantomRefs.remove(duid);
            if (null != oldPhantomNodeRef) {
                phantomInfo.remove(oldPhantomNodeRef);
            }
        }
    }

    /**
     * Caches the node strongly and pairs it with a fresh phantom reference. If the slot already
     * holds a live node, NodeSlot.setNodeRef keeps the old node unless it is a search-results
     * node, but the phantom pairing below still switches to the new node.
     */
    public void registerNode(AbstractNode node) {
        Reference oldPhantomNodeRef;
        Duid duid = node.getDuid();
        synchronized (this) {
            CachedValue nodeRef = new CachedValue(node);
            nodeRef.setStrong(true);
            NodeSlot entry = (NodeSlot) nodeSlots.get(duid);
            if (null != entry) {
                entry.setNodeRef(nodeRef);
            } else {
                entry = new NodeSlot(nodeRef);
                nodeSlots.put(duid, entry);
            }
            DataRecord tdp = new DataRecord(node);
            // Drops the earlier pairing for this Duid. When the old phantom reference is later
            // enqueued it finds no record, so collectFreeNodes only warns and does not remove the
            // slot now used by the new node.
            removePhantomRef(tdp.getDuid());
            PhantomReference phantomNodeRef = new PhantomReference(node, refQueue);
            Object oldPhantomNodeTdp = phantomInfo.put(phantomNodeRef, tdp);
            if (null != oldPhantomNodeTdp) {
                DebugLog.log("oldPhantomNodeTdp should be null.", DebugLog.LogLevel.ERROR, false);
            }
            // Pair stored for GC only
            oldPhantomNodeRef = (Reference) phantomRefs.put(tdp.getDuid(), phantomNodeRef);
            if (null != oldPhantomNodeRef) {
                DebugLog.log("oldPhantomNodeRef should be null.", DebugLog.LogLevel.ERROR, false);
            }
            // Provide for incremental gc
            collectFreeNodes();
        }
    }

    /**
     * Polls until the queue is empty. Each known reference removes both map entries, increments
     * gcCount and runs collectNode. Returns at once after destroy.
     */
    public void collectFreeNodes() {
        synchronized (this) {
            if (1 == state) {
                return;
            }

            Reference nxt;
            do {
                nxt = refQueue.poll();

                if (null != nxt) {
                    DataRecord tdp = (DataRecord) phantomInfo.remove(nxt);
                    if (null == tdp) {
                        // Reached when registerNode or collectRefFor removed the pairing for this
                        // reference earlier.
                        DebugLog.log("Duid is possibly created again: " + tdp, DebugLog.LogLevel.WARN, false);
                    } else {
                        gcCount++;
                        Duid duid = tdp.getDuid();
                        phantomRefs.remove(duid);
                        collectNode(tdp);
                    }
                }
            } while (null != nxt);
        }
    }

    /**
     * Collects the node for given duid if a phantom reference is still registered for it.
     */
    private void collectRefFor(Duid duid) {
        // Does the same cleanup as a queued reference, but starts from the Duid. The reference
        // stays in refQueue and is later skipped with a warning.
        Object oldPhantomNodeRef = phantomRefs.remove(duid);
        if (null == oldPhantomNodeRef) {
            return;
        }
        DataRecord tdp = (DataRecord) phantomInfo.remove(oldPhantomNodeRef);
        collectNode(tdp);
    }

    /**
     * Complete cleanup to be done for node at given duid.
     */
    private void collectNode(DataRecord tdp) {
        Duid duid = tdp.getDuid();
        Tuid tuid = tdp.getTuid();

        if (true == TRACE_NODE_GC && 0 == gcCount % 200) {
            DebugLog.debug(side + "       GC nodes: " + gcCount);
        }
        // Children come from the parent relation rather than from the node, which may already be
        // gone.
        Collection children = getDuidParentNodeRelation().getChildDuids(duid);

        // Only registered node Tuids cascade: their child relations and child slots, subscriptions
        // included, are removed. The node's own slot is removed in every case.
        if (true == isNodeTuid(tuid) && null != children) {
            getDuidParentNodeRelation().removeRelations(children);
            Iterator iter = children.iterator();
            while (true == iter.hasNext()) {
                Duid current = (Duid) iter.next();
                removeNode(current, true);
            }
        }
        removeNode(duid, true);

        // Notify for gc trigger
        fireNodeChange(new DataRecord(tuid, duid, DataVersion.getZero()));
    }

    /**
     * Creates a node for given iid and TUID.
     * Does not add them to the parent child relation.
     *
     * @return the created node
     */
    protected AbstractNode createNodeAs(DataRecord node, Duid parentDuid, NodeRole side)
            throws LoadException {
        Tuid tuid = node.getTuid();
        Duid duid = node.getDuid();
        AbstractNode newNode = NodeFactory.createNodeAs(tuid, new NodeContext(duid, side, parentDuid, this));
        newNode.setVersion(node.getVersion());
        // onPrepare runs after the version is set, so preparation sees the record's version.
        newNode.onPrepare();
        return newNode;
    }

    /**
     * Creates the root node with the default version.
     */
    public RootNode createRoot() throws LoadException {
        return createRootWith(DataVersion.getZero());
    }

    /**
     * Creates the root node with given DataVersion.
     */
    public RootNode createRootWith(DataVersion version) throws LoadException {
        // The root's parent is the shared Duid.INSTANCE. Only the receiver side registers the root
        // in this cache, yet listeners are told on every side.
        RootNode root = (RootNode) createNodeAs(new DataRecord(RootNode.ROOT_TUID, RootNode.ROOT_DUID, version), Duid.INSTANCE, side);
        if (NodeRole.RECEIVER == side) {
            registerNode(root);
        }
        fireNodeChange(root);
        return root;
    }

    /**
     * With no listener set, changes are dropped.
     */
    public void fireNodeChange(DataRecord info) {
        if (null != listener) {
            listener.onNodeChanged(info);
        }
    }

    /**
     * Removes node for given duid
     */
    public void removeNode(Duid duid, boolean entriesOnly) {
        // With entriesOnly true the whole slot goes, subscriptions included; with false only the
        // node reference is cleared, so subscribers stay for a node that may be registered again.
        synchronized (this) {
            if (true == entriesOnly) {
                nodeSlots.remove(duid);
            } else {
                NodeSlot nodeEntry = (NodeSlot) nodeSlots.get(duid);
                if (null != nodeEntry) {
                    nodeEntry.clearNode();
                }
            }
        }
    }

    /**
     * Removes given Node and therefore all children from tree.
     */
    public void destroyNode(Duid duid, boolean incEntries) {
        synchronized (this) {
            // The top node keeps its parent relation, while every descendant loses its relation
            // and its whole slot.
            destroyTree(duid, false, incEntries);
        }
    }

    private void destroyTree(Duid duid, boolean removeRelation, boolean incEntry) {
        synchronized (this) {
            // Children are walked only when the node is still cached and is a container, so a
            // collected container's children stay in place. Recursion depth equals the subtree
            // depth.
            AbstractNode node = duidToNode(duid);
            if (node instanceof NodeContainer) {
                NodeContainer parent = (NodeContainer) node;
                NodeContainer.ChildList children = parent.getChildList();
                int childCount = children.getCount();
                for (int i = 0; i < childCount; i++) {
                    Duid childId = children.getDuid(i);
                    destroyTree(childId, true, true);
                }
            }
            removeNode(duid, incEntry);
            if (true == removeRelation) {
                getDuidParentNodeRelation().removeDuid(duid);
            }
        }
    }

    public AbstractNode getRoot() {
        return duidToNode(RootNode.ROOT_DUID);
    }


    /**
     * Clears all cached stuff.
     */
    public void clearNodes() {
        synchronized (this) {
            // Phantom pairs are kept, so references that are queued later still trigger
            // collectNode and listener events.
            nodeSlots.clear();
        }
    }

    public int getNodeCount() {
        synchronized (this) {
            // Includes slots that hold subscriptions but no node.
            return nodeSlots.size();
        }
    }

    /**
     * Destroys this instance.
     */
    public void destroy() {
        // The state is checked under the lock; a second call returns at once.
        synchronized (this) {
            if (state == 1) {
                return;
            }
            // Set first so that collectFreeNodes and onNodeEvent return early from now on;
            // refQueue is kept but never drained again.
            state = 1;
            Disposer.dispose(parentRelation);
            parentRelation = null;

            Disposer.dispose(nodeSlots);

            // Remove all references
            nodeSlots = null;
            phantomInfo.clear();
            phantomInfo = null;
            phantomRefs.clear();
            phantomRefs = null;
        }
    }

    public static NodeRole sideOf(final NodeCache cache) {
        // A Sender subclass is checked before Receiver; any other cache gets UDEFINED.
        NodeRole result = NodeRole.UDEFINED;
        if (cache instanceof Sender) {
            result = NodeRole.SENDER;
        } else if (cache instanceof Receiver) {
            result = NodeRole.RECEIVER;
        }
        return result;
    }

    public void installKeyListener() {
        // A second install overwrites the field, so removeKeyListener can then remove only the
        // latest processor.
        keyProcessor = new FreeNodesKeyListener();

        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyProcessor);
    }

    public void removeKeyListener() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyProcessor);
    }

    /**
     * The set is created even for a null Tuid, which is logged as fatal and not added. TreeSet
     * needs Tuids that can be compared with each other.
     */
    public static synchronized void addNodeTuid(Tuid tuid) {
        if (null == nodeTuids) {
            nodeTuids = new TreeSet();
        }
        if (null == tuid) {
            DebugLog.log("Tuid is null", DebugLog.LogLevel.FATAL, true);
            return;
        }
        nodeTuids.add(tuid);
    }

    public static synchronized void removeNodeTuid(Tuid tuid) {
        nodeTuids.remove(tuid);
    }

    public static synchronized boolean isNodeTuid(Tuid tuid) {
        // Returns false until the first addNodeTuid call, with no null access.
        return null != nodeTuids && nodeTuids.contains(tuid);
    }

    public static synchronized void addLookupTuid(Tuid tuid) {
        if (null == lookupTuids) {
            lookupTuids = new TreeSet();
        }

        if (null == tuid) {
            DebugLog.log("Tuid is null", DebugLog.LogLevel.FATAL, true);
            return;
        }
        lookupTuids.add(tuid);
    }

    public static synchronized void removeLookupTuid(Tuid tuid) {
        lookupTuids.remove(tuid);
    }

    public static synchronized boolean isLookupTuid(Tuid tuid) {
        return lookupTuids.contains(tuid);
    }

    /**
     * A Ctrl+Alt+C key press runs collectFreeNodes. The event is never consumed, since every path
     * returns false.
     */
    private class FreeNodesKeyListener implements KeyEventPostProcessor {
        public boolean postProcessKeyEvent(KeyEvent e) {
            if (e.getID() != KeyEvent.KEY_PRESSED) {
                return false;
            }

            if (!e.isAltDown() || !e.isControlDown()) {
                return false;
            }

            switch (e.getKeyCode()) {
                case KeyEvent.VK_C: {
                    DebugLog.debug("Collect free nodes.");
                    collectFreeNodes();
                    return false;
                }
                default: {
                    // Ignore
                }
            }

            return false;
        }
    }

    /**
     * Holds the nodeRef and the subscriptions of a node.
     */
    protected static class NodeSlot {
        /**
         * Null until a node is registered and again after clearNode; getNode then returns null.
         */
        private CachedValue nodeRef;
        private Subscriptions subscriptions;

        public NodeSlot() {
            subscriptions = new Subscriptions();

        }

        public NodeSlot(CachedValue nodeRef) {
            this();
            this.nodeRef = nodeRef;
        }

        public AbstractNode getNode() {
            if (null == nodeRef) {
                return null;
            } else {
                return (AbstractNode) nodeRef.get();
            }
        }

        public void clearNode() {
            nodeRef = null;
        }

        public CachedValue getRef() {
            return nodeRef;
        }

        /**
         * A live node is never replaced unless it is a search-results node, and a refused
         * replacement is logged as fatal. An empty reference, or one whose node is gone, is simply
         * overwritten.
         */
        public void setNodeRef(CachedValue nodeRef) {
            if (null != this.nodeRef) {
                AbstractNode currNode = (AbstractNode) this.nodeRef.get();
                if (null != currNode) {
                    Tuid tuid = currNode.getTuid();
                    if (false == tuid.equals(SearchResultsNode.SEARCH_TUID)) {
                        DebugLog.log("There is a node set already.", DebugLog.LogLevel.FATAL, true);
                        return;
                    }
                }
            }
            this.nodeRef = nodeRef;
        }

        public Subscriptions getSubscriptions() {
            return subscriptions;
        }

    }
}
