package qnext.external.services.common.data.node;

import qnext.external.services.common.data.Duid;

/**
 * What a node is created with: its id, its role, the id of its parent and the tree it lives in.
 * Any of them may be null for the instances made only to register node types.
 */
public class NodeContext {
	private final Duid duid;
	private final NodeRole role;
	private final Duid parentDuid;
	private final NodeCache dataTree;

	public NodeContext(Duid duid, NodeRole role, Duid parentDuid, NodeCache dataTree) {
		this.duid = duid;
		this.role = role;
		this.parentDuid = parentDuid;
		this.dataTree = dataTree;
	}

	public Duid getDuid() {
		return duid;
	}

	public NodeRole getRole() {
		return role;
	}

	public NodeCache getDataTree() {
		return dataTree;
	}
}
