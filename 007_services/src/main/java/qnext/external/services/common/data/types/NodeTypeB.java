package qnext.external.services.common.data.types;

import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.node.SearchResultsNode;

/**
 * Registers the search results node as a lookup type. NodeFactory creates one when it loads.
 */
public class NodeTypeB {
	public NodeTypeB() {
		NodeCache.addLookupTuid(SearchResultsNode.SEARCH_TUID);
	}
}
