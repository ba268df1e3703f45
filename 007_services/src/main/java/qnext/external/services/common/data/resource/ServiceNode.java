/*
 * Lightweight INode handle identified by a Duid that forwards tree queries to its ServiceResource
 * and wraps each call in optional timing traces. Name, parent, children, count, resource and data
 * sessions come from the service, except that the root Duid is answered locally for name and
 * parent. The node also holds a weak reference to its loaded AbstractNode, which the service fills
 * and reads so repeated queries can skip reloading while that node stays reachable elsewhere.
 */
package qnext.external.services.common.data.resource;

import com.zalrelix.service.resource.DataRequest;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.INode;
import com.zalrelix.service.resource.IResource;
import com.zalrelix.service.resource.ResourceException;

import java.lang.ref.WeakReference;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.RootNode;

public class ServiceNode implements INode {
    /**
     * Copied from ServiceResource; timings for getParent and getUniqueIdentifier appear only with
     * the detail flag, the others with the basic flag.
     */
    private static final boolean TRACE_DETAILS = ServiceResource.TRACE_DETAILS;
    private static final boolean TRACE_ENABLED = ServiceResource.TRACE_ENABLED;
    private Duid duid;
    /**
     * Weak so the cached AbstractNode can still be collected; null until the service first stores
     * one.
     */
    private WeakReference cachedResource = null;
    protected ServiceResource service;

    public ServiceNode(ServiceResource service, Duid duid) {
        // The Duid is required since identity, root checks and toString all use it; the service
        // argument is not checked.
        if (null == duid) {
            throw new NullPointerException("duid");
        }
        this.service = service;
        this.duid = duid;
    }

    @Override // com.zalrelix.service.resource.INode
    public final String getName() throws ResourceException {
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        // The root is named Root without asking the service.
        String name = this.duid.equals(RootNode.ROOT_DUID) ? "Root" : this.service.getNodeName(this);
        if (TRACE_ENABLED) {
            // Elapsed nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000 ns is
            // logged as 2.5 ms.
            long time = System.nanoTime() - start;
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getName of " + this + ": " + name);
        }
        return name;
    }

    @Override // com.zalrelix.service.resource.INode
    public INode getParent() throws ResourceException {
        INode parent;
        long start = 0;
        if (TRACE_DETAILS) {
            start = System.nanoTime();
        }
        // The root has no parent, so null is returned without asking the service.
        if (this.duid.equals(RootNode.ROOT_DUID)) {
            parent = null;
        } else {
            parent = this.service.getParentNode(this);
        }
        if (TRACE_DETAILS) {
            long time = System.nanoTime() - start;
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getParent of " + this + ": " + parent);
        }
        return parent;
    }

    @Override // com.zalrelix.service.resource.INode
    public final INode[] getChildren() throws ResourceException {
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        INode[] childNodes = this.service.getAllChildNodes(this);
        if (TRACE_ENABLED) {
            long time = System.nanoTime() - start;
            // The service may return null, which the trace shows as <NULL> instead of a count.
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getChildren of " + this + ": " + (null != childNodes ? Integer.valueOf(childNodes.length) : "<NULL>"));
        }
        return childNodes;
    }

    @Override // com.zalrelix.service.resource.INode
    public final INode[] getChildren(int startIndex, int endIndex) throws ResourceException {
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        // The service rejects a negative start or an end below start with
        // IllegalArgumentException, and clips an end past the last child.
        INode[] childNodes = this.service.getChildNodesInRange(this, startIndex, endIndex);
        if (TRACE_ENABLED) {
            long time = System.nanoTime() - start;
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getChildren range " + startIndex + '-' + endIndex + " of " + this + ": " + (null != childNodes ? Integer.valueOf(childNodes.length) : "<NULL>"));
        }
        return childNodes;
    }

    @Override // com.zalrelix.service.resource.INode
    public final INode getChild(int index) throws ResourceException {
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        // For a container node, an index at or past the child count yields null rather than an
        // exception.
        INode child = this.service.findChildNode(this, index);
        if (TRACE_ENABLED) {
            long time = System.nanoTime() - start;
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getChild " + index + " of " + this + ": " + child);
        }
        return child;
    }

    @Override // com.zalrelix.service.resource.INode
    public final int getChildCount() throws ResourceException {
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        int childCount = this.service.countChildren(this);
        if (TRACE_ENABLED) {
            long time = System.nanoTime() - start;
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getChildCount of " + this + ": " + childCount);
        }
        return childCount;
    }

    @Override // com.zalrelix.service.resource.INode
    public final IResource getResource() throws ResourceException {
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        IResource resource = this.service.createResource(this);
        if (TRACE_ENABLED) {
            long time = System.nanoTime() - start;
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getResource of " + this + ": " + resource);
        }
        return resource;
    }

    @Override // com.zalrelix.service.resource.INode
    public final IDataSession getDataSession(DataRequest[] dataRequests) throws ResourceException {
        // Requests are checked here so the service's openSession only sees a non-null, non-empty
        // array.
        if (null == dataRequests) {
            throw new NullPointerException("dataRequests");
        }
        if (dataRequests.length <= 0) {
            throw new IllegalArgumentException("dataRequests is empty");
        }
        long start = 0;
        if (TRACE_ENABLED) {
            start = System.nanoTime();
        }
        IDataSession session = this.service.openSession(this.duid, dataRequests);
        if (TRACE_ENABLED) {
            long time = System.nanoTime() - start;
            ServiceResource.trace("[" + (time / 1000000.0d) + " ms] getDataSession of " + this + ": " + session);
        }
        return session;
    }

    @Override // com.zalrelix.service.resource.INode
    public final String getUniqueIdentifier() {
        // The Duid's string form, which ServiceResource.findNode parses back into a node.
        String id = this.duid.toString();
        if (TRACE_DETAILS) {
            ServiceResource.trace("getUniqueIdentifier: " + id);
        }
        return id;
    }

    public final Duid getDuid() {
        return this.duid;
    }

    public String toString() {
        return this.duid.toString();
    }

    /**
     * Returns null when nothing was cached yet or the referenced node was collected; both cache
     * accessors share this node's lock.
     */
    final synchronized AbstractNode getCachedResource() {
        AbstractNode node = null;
        if (null != this.cachedResource) {
            node = (AbstractNode) this.cachedResource.get();
        }
        return node;
    }

    /**
     * Replaces any earlier reference; the service stores here the node it has just loaded by Duid.
     */
    final synchronized void setCachedResource(AbstractNode resource) {
        this.cachedResource = new WeakReference(resource);
    }
}
