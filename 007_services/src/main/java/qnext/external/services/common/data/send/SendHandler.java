package qnext.external.services.common.data.send;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.interf.Callback;
import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * The callback that a send part (such as an image loader) requests the images of its sub tree
 * from: the request holds the ids of the images wanted.
 */
public interface SendHandler extends Callback {
	/**
	 * Answers a request for images: the images are decoded and handed to the part's observer.
	 */
	public void onImagesDecoded(AsyncResult request);

	/**
	 * A send handler that takes requests for the images of the sub tree of its root: request and
	 * send both hand the request on to onImagesDecoded.
	 */
	public abstract static class Base implements SendHandler {
		private volatile Duid subTree;

		public void request(AsyncResult request) {
			onImagesDecoded(request);
		}

		public void send(AsyncResult result) {
			request(result);
		}

		/**
		 * The root of the sub tree whose images are requested.
		 */
		public void setSubTree(Duid root) {
			subTree = root;
		}
	}
}
