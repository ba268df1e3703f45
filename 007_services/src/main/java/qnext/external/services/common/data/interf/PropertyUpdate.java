package qnext.external.services.common.data.interf;

import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * Receives the properties that a PropertyReceiver request answers with.
 */
public interface PropertyUpdate {
	public void onUpdate(AsyncResult result);
}
