/*
 * Observer with a single onChange callback that receives an AsyncResult.
 */
package qnext.external.services.sphoto.listener;

import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.lib.async.task.result.AsyncResult;

public interface PhotoListener extends Observer
{
    public void onChange(AsyncResult result);
}
