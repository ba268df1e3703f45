package qnext.external.services.common.data.interf;

import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * Receives the children that a SelectionList request answers with.
 */
public interface UpdateListener {
	public void onUpdate(AsyncResult result);
}
