/*
 * Base IService that exposes a node tree as ServiceNode handles keyed by Duid and loads the
 * backing AbstractNode on demand. getNodeByDuid enqueues a Subscription with a NodeWaiter on the
 * shared RequestQueue and blocks, polling, until the waiter is done; handles may keep that result
 * weakly through getCachedNode. Subclasses supply node names, the Sender and data sessions, and
 * may override getChildNodes, getChildNode and getCachedChildCount, whose null or -1 defaults make
 * child queries fall back to a NodeContainer's child list. markDestroyed makes later and waiting
 * lookups fail.
 */
package qnext.external.services.common.data.resource;

import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.LoggerEx;
import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IResource;
import com.zalrelix.service.resource.IService;
import com.zalrelix.service.resource.ISessionListener;
import com.zalrelix.service.resource.ResourceException;

import java.util.Collection;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeContainer;
import qnext.external.services.common.data.node.RootNode;
import qnext.external.services.common.data.queue.Request;
import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.external.services.lib.async.task.result.AsyncResult;

public abstract class ServiceResource implements IService {
    private static final String LOG_SEPARATOR = " ";
    public static final boolean TRACE_ENABLED = DebugLog.isEnabled("TraceServiceResourceAPI", false);
    public static final boolean TRACE_DETAILS = TRACE_ENABLED && DebugLog.isEnabled("TraceServiceResourceAPIDetails", false);
    private static final boolean CACHE_ENABLED = DebugLog.isEnabled("CacheNodeResourceAPI", true);
    private static ILogger logger = null;
    /**
     * Queue shared by all node lookups of this service; each lookup enqueues one Subscription.
     */
    protected RequestQueue nodeCache = new RequestQueue();
    // 0 while active, 1 once destroyed
    private int state = 0;

    public abstract String getNodeName(ServiceNode node) throws ServiceException;

    public abstract Sender getSendGroup();

    protected abstract IDataSession openSession(Duid duid, DataRequest[] dataRequestArr) throws ResourceException;

    /**
     * Request that keeps the loaded node and wakes the thread blocked in getNodeByDuid once it is
     * ready.
     */
    private static class NodeWaiter extends Request {
        AbstractNode result;

        public NodeWaiter(RequestQueue requestQueue, Sender sender) {
            super(requestQueue, sender);
        }

        @Override
        public void markReady(boolean isNew) {
            super.markReady(isNew);
            // Waiters are notified only when the inherited waiting field is null; the caller's 10
            // ms polling still ends the wait otherwise.
            if (null == this.waiting) {
                synchronized (this) {
                    notifyAll();
                }
            }
        }

        @Override
        public void onResultReceived(AsyncResult asyncResult) {
            // The loaded node is stored before the request is marked ready.
            this.result = (AbstractNode) asyncResult.getValue();
            markReady(true);
        }
    }

    static {
        // The logger exists only when tracing is on; trace checks the same flag, so the null
        // logger is never used.
        if (TRACE_ENABLED) {
            LoggerEx.LoggerProperties settings = new LoggerEx.LoggerProperties("SRAPI", true);
            settings.put("SRAPILogLevelConsole", "1");
            logger = new LoggerEx("SRAPI", new String[]{LOG_SEPARATOR}, settings);
        }
    }

    public static final void trace(String text) {
        if (TRACE_ENABLED) {
            logger.traceInfo(LOG_SEPARATOR, text);
        }
    }

    /**
     * Listeners are not stored; both listener methods do nothing here.
     */
    @Override // com.zalrelix.service.resource.IService
    public void addSessionListener(ISessionListener listener) {
    }

    @Override // com.zalrelix.service.resource.IService
    public void removeSessionListener(ISessionListener listener) {
    }

    @Override // com.zalrelix.service.resource.IService
    public final INode findNode(String nodeIdentifier) {
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        // The node is loaded once to prove it exists, then discarded; a new ServiceNode handle is
        // returned, or null when loading throws ServiceException.
        Duid duid = Duid.parse(nodeIdentifier);
        try {
            getNodeByDuid(duid);
            INode node = createNode(duid, null);
            if (TRACE_ENABLED) {
                long time = System.nanoTime() - start;
                trace("[" + (time / 1000000.0d) + " ms] Find node " + nodeIdentifier + ": " + node);
            }
            return node;
        } catch (ServiceException e) {
            if (TRACE_ENABLED) {
                trace("Find node " + nodeIdentifier + " failed");
                return null;
            }
            return null;
        }
    }

    /**
     * With caching on, the handle's weak cache is used while alive and refilled from getNodeByDuid
     * when empty or collected; with caching off, every call loads again.
     */
    protected final AbstractNode getCachedNode(ServiceNode node) throws ServiceException {
        AbstractNode resource;
        if (true == CACHE_ENABLED) {
            AbstractNode resource2 = node.getCachedResource();
            if (null == resource2) {
                resource = getNodeByDuid(node.getDuid());
                node.setCachedResource(resource);
            } else {
                resource = resource2;
            }
            return resource;
        }
        return getNodeByDuid(node.getDuid());
    }

    public AbstractNode getNodeByDuid(Duid duid) throws ServiceException {
        // A destroyed service refuses new lookups before anything is queued.
        if (1 == this.state) {
            throw new ServiceException("Resource manager is destroyed");
        }
        Sender sender = getSendGroup();
        // The root is loaded into the sender on demand; a load failure is only logged and the
        // lookup still goes ahead.
        if (duid.equals(RootNode.ROOT_DUID) && null == (RootNode) sender.duidToNode(duid)) {
            try {
                sender.loadRoot();
            } catch (LoadException e) {
                DebugLog.logException(e);
            }
        }
        NodeWaiter waiter = new NodeWaiter(this.nodeCache, sender);
        Subscription request = new Subscription(duid, waiter, true);
        this.nodeCache.enqueue(sender, request);
        // Waits in 10 ms slices so a markDestroyed call is noticed even if no notification
        // arrives; an interruption also ends the lookup with a ServiceException.
        while (!waiter.isDone()) {
            synchronized (waiter) {
                if (1 == this.state) {
                    throw new ServiceException("Node meanwhile destroyed DUID=" + duid);
                }
                try {
                    waiter.wait(10L);
                } catch (InterruptedException e2) {
                    throw new ServiceException("Node extraction interrupted DUID=" + duid, e2);
                }
            }
        }
        waiter.requestDuid(duid);
        return waiter.result;
    }

    /**
     * The parent argument is ignored; each call returns a new handle.
     */
    public INode createNode(Duid duid, INode parent) {
        return new ServiceNode(this, duid);
    }

    @Override // com.zalrelix.service.resource.IService
    public INode getRoot() {
        // Only creates the handle; the root node is loaded later by the first query that needs it.
        INode root = createNode(RootNode.ROOT_DUID, null);
        if (TRACE_ENABLED) {
            trace("Request root: " + root);
        }
        return root;
    }

    public INode getParentNode(ServiceNode caller) throws ServiceException {
        AbstractNode node = getCachedNode(caller);
        try {
            // Uses the first Duid of the parent relations; a null collection gives a null parent.
            Collection parents = node.getParentRelations();
            if (parents != null) {
                Duid parent = (Duid) parents.iterator().next();
                return createNode(parent, null);
            }
            if (true == node.getDuid().equals(RootNode.ROOT_DUID)) {
                return null;
            }
            return null;
        } catch (LoadException e) {
            throw new ServiceException("Cannot get parent of " + caller, e);
        }
    }

    /**
     * Hook returning a ready-made child array; the default null makes getChildNodeRange build
     * handles from a NodeContainer's child list.
     */
    public INode[] getChildNodes(AbstractNode parent) {
        return null;
    }

    private INode[] getChildNodeRange(ServiceNode parent, int start, int end) throws ServiceException {
        INode[] nodes;
        if (start < 0) {
            throw new IllegalArgumentException("start " + start);
        }
        AbstractNode node = getNodeByDuid(parent.getDuid());
        // A non-null array from the hook is returned whole, without applying start and end.
        INode[] nodes2 = getChildNodes(node);
        if (null != nodes2) {
            return nodes2;
        }
        if (node instanceof NodeContainer) {
            NodeContainer.ChildList childList = ((NodeContainer) node).getChildList();
            int count = childList.getCount();
            // An end below start means all children, and an end past the last child is clipped:
            // with 5 children, 0 to -1 gives indices 0..4 and 3 to 10 gives 3..4.
            if (end < start) {
                end = count - 1;
            } else if (end >= count) {
                DebugLog.log("End out of range " + end + ">=" + count, LogLevel.WARNING, false);
                end = count - 1;
            }
            // Math.max keeps the length at zero when start lies past the end, so start 7 with 5
            // children gives an empty array.
            nodes = new INode[Math.max(0, (end - start) + 1)];
            int j = 0;
            for (int i = start; i <= end; i++) {
                nodes[j] = createNode(childList.getDuid(i), parent);
                j++;
            }
        } else {
            nodes = null;
        }
        // Nodes that are not containers give an empty array instead of null.
        if (null == nodes) {
            return new INode[0];
        }
        return nodes;
    }

    INode[] getChildNodesInRange(ServiceNode parent, int start, int end) throws ServiceException {
        // Explicit ranges must be ordered; the open-ended end of -1 is reserved for
        // getAllChildNodes.
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("Invalid range: " + start + '-' + end);
        }
        return getChildNodeRange(parent, start, end);
    }

    INode[] getAllChildNodes(ServiceNode parent) throws ServiceException {
        return getChildNodeRange(parent, 0, -1);
    }

    public INode getChildNode(AbstractNode parent, int index) {
        return null;
    }

    /**
     * The hook's child is used first; otherwise a container child within the count becomes a new
     * handle, and anything else gives null.
     */
    protected INode findChildNode(ServiceNode parentId, int index) throws ServiceException {
        AbstractNode parent = getCachedNode(parentId);
        INode child = getChildNode(parent, index);
        if (null != child) {
            if (child instanceof ServiceNode && null == ((ServiceNode) child).getDuid()) {
                throw new ServiceException("Child without DUID " + child);
            }
            return child;
        } else if (parent instanceof NodeContainer) {
            NodeContainer.ChildList childList = ((NodeContainer) parent).getChildList();
            if (index < childList.getCount()) {
                Duid childDuid = childList.getDuid(index);
                return createNode(childDuid, parentId);
            }
            return child;
        } else {
            return child;
        }
    }

    /**
     * Hook for a known child count; -1 means unknown and makes countChildren read the container's
     * list.
     */
    public int getCachedChildCount(AbstractNode parent) {
        return -1;
    }

    public int countChildren(ServiceNode caller) throws ServiceException {
        AbstractNode node = getCachedNode(caller);
        int count = getCachedChildCount(node);
        if (-1 != count) {
            return count;
        }
        int count2 = 0;
        if (node instanceof NodeContainer) {
            count2 = ((NodeContainer) node).getChildList().getCount();
        }
        return count2;
    }

    /**
     * The default resource has no MIME types and size -1; subclasses can override it to describe a
     * node's content.
     */
    protected IResource createResource(ServiceNode caller) throws ServiceException {
        return new MimeTypeResource();
    }

    /**
     * Moves the state from active to destroyed once; lookups check it before queueing and on each
     * 10 ms wait.
     */
    public void markDestroyed() {
        if (this.state == 0) {
            synchronized (this) {
                if (this.state == 0) {
                    this.state = 1;
                }
            }
        }
    }
}
