/*
 * Pairs a node's Duid with descriptors of its children, storing both as given; getChildren returns
 * that same array, not a copy.
 */
package qnext.external.services.common.data;

import qnext.external.services.common.data.descriptor.ChildDescriptor;

public class NodeDescriptor {
    private Duid duid;
    private ChildDescriptor[] children;

    public NodeDescriptor(Duid duid, ChildDescriptor[] children) {
        this.children = children;
        this.duid = duid;
    }

    public ChildDescriptor[] getChildren() {
        return children;
    }

    public Duid getDuid() {
        return duid;
    }
}
