package qnext.external.services.lib.command.core;

import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * Told of the nodes added to a sub tree: post hands a node on to onNodeAdded until the listener
 * is destroyed.
 */
public abstract class SubTreeListener implements Disposable {
	private Object owner;
	private volatile boolean destroyed = false;

	public SubTreeListener(Object owner) {
		this.owner = owner;
	}

	public Object getOwner() {
		return owner;
	}

	/**
	 * The result holds the added node.
	 */
	public abstract void onNodeAdded(AsyncResult addInfo);

	public void post(AsyncResult addInfo) {
		if (false == destroyed) {
			onNodeAdded(addInfo);
		}
	}

	public void destroy() {
		destroyed = true;
		owner = null;
	}
}
