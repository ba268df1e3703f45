package qnext.external.services.common.data.types;

import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.SearchResultsNode;

/**
 * Registers the search results node as a container type, so a collected search results node takes
 * its children with it. NodeFactory creates one when it loads.
 */
public class NodeTypeA {
	public NodeTypeA() {
		NodeCache.addNodeTuid(SearchResultsNode.SEARCH_TUID);
	}
}
