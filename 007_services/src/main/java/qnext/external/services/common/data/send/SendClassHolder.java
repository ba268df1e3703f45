package qnext.external.services.common.data.send;

import qnext.external.services.common.data.send.listener.DataSendListener;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * Holds the listener that a container node keeps as its sender: a node recognises it by its
 * declaring class and hands it the node when the node is finished.
 */
public class SendClassHolder {
	private final Listener listener = new Listener();
	/** The task that sends the data of the nodes handed to the listener; null when none. */
	private volatile DataSendItemTask task;
	private volatile AsyncResult result;

	/**
	 * Sets the task that the finished nodes are handed to (see DataSendDispatcher.attachSender).
	 */
	public void setTask(DataSendItemTask task) {
		this.task = task;
	}

	/**
	 * Keeps each finished node the listener is handed, before the task sends its data.
	 */
	protected void collect(AsyncResult result) {
		this.result = result;
	}

	public DataSendListener getListener() {
		return listener;
	}

	/**
	 * The last finished node handed to the listener, or null.
	 */
	public AsyncResult getResult() {
		return result;
	}

	public class Listener implements DataSendListener, Disposable {
		public void setResultListener(AsyncResult result) {
			collect(result);
			DataSendItemTask current = task;
			if (null != current) {
				current.onNodeFinished(result, this);
			}
		}

		public void destroy() {
			result = null;
			task = null;
		}
	}
}
