package qnext.external.services.common.data.node;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Tuid;

/**
 * Tells the node tree what a data item is, for items the tree doesn't hold yet.
 */
public interface NodeResolver {
	/**
	 * The type of node the item is; null for an unknown item.
	 */
	public Tuid findNodeType(Duid duid);

	/**
	 * The title of the item; null where it has none.
	 */
	public String findNodeTitle(Duid duid);
}
