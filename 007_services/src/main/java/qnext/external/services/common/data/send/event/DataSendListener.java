package qnext.external.services.common.data.send.event;

import qnext.external.services.common.data.Duid;
import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * The listener of a data sender: told of the root of the sub tree it sends, and of each node of
 * that sub tree once the node is finished (NodeContainer hands the finished node on through
 * setResultListener).
 */
public interface DataSendListener extends qnext.external.services.common.data.send.listener.DataSendListener {
	/**
	 * The result holds the finished node.
	 */
	public void onNode(AsyncResult node);

	public void onSubTree(Duid root);

	default void setResultListener(AsyncResult result) {
		onNode(result);
	}
}
