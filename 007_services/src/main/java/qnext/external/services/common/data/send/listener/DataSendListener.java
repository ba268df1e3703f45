package qnext.external.services.common.data.send.listener;

import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * Sends the data of a node once the node is ready; the result holds the node.
 */
public interface DataSendListener {
	public void setResultListener(AsyncResult result);
}
