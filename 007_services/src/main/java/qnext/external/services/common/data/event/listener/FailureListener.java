/*
 * Callback contract that is handed the AsyncResult of an operation reported as a failure.
 */
package qnext.external.services.common.data.event.listener;

import qnext.external.services.common.data.interf.Callback;
import qnext.external.services.lib.async.task.result.AsyncResult;

public interface FailureListener extends Callback {
    void onFailure(AsyncResult asyncResult);
}
