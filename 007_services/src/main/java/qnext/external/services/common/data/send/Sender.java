package qnext.external.services.common.data.send;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.error.LoadException;
import qnext.external.services.common.data.node.AbstractNode;

/**
 * The sending (server) side of a node tree. Node extraction runs between beginUpdate and
 * endUpdate; every successful beginUpdate is matched by one endUpdate.
 */
public interface Sender {
	/**
	 * False when the tree takes no more updates.
	 */
	public boolean beginUpdate();

	public void endUpdate();

	/**
	 * The node of duid that the tree holds, or null.
	 */
	public AbstractNode duidToNode(Duid duid);

	/**
	 * Creates the root node of the tree.
	 */
	public void loadRoot() throws LoadException;

	/**
	 * Starts or stops the delivery of a node to the subscription's sink.
	 */
	public void onNodeEvent(Subscription subscription);
}
