package qnext.external.services.common.data.interf;

import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * Receives the results of a subscription.
 */
public interface Sink {
	public void accept(AsyncResult result);
}
