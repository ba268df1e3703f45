package qnext.external.services.common.data.send;

/**
 * The sending side of a node tree. Node extraction runs between beginUpdate and endUpdate; every
 * successful beginUpdate is matched by one endUpdate.
 */
public interface Sender {
	/**
	 * False when the tree takes no more updates.
	 */
	public boolean beginUpdate();

	public void endUpdate();
}
