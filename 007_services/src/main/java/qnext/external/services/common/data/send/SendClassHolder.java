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

	public DataSendListener getListener() {
		return listener;
	}

	/**
	 * The finished node handed to the listener, or null.
	 */
	public AsyncResult getResult() {
		return listener.result;
	}

	public class Listener implements DataSendListener, Disposable {
		private volatile AsyncResult result;

		public void setResultListener(AsyncResult result) {
			this.result = result;
		}

		public void destroy() {
			result = null;
		}
	}
}
