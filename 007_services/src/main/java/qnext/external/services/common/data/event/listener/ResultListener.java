/*
 * Observer contract whose single accept method is handed an AsyncResult from asynchronous work.
 */
package qnext.external.services.common.data.event.listener;

import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.lib.async.task.result.AsyncResult;

public interface ResultListener extends Observer {
    void accept(AsyncResult asyncResult);
}
