package qnext.external.services.sphoto.listener;

import qnext.external.services.common.data.Duid;
import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * Output of a photo view or tile loader: takes requests for image regions and selections, and
 * the root of the node sub tree they refer to.
 */
public interface EventSink
{
    /**
     * Asks for the images named by the ImageId[] held in the result.
     */
    public void request(AsyncResult result);

    /**
     * Passes a selection or a signal on.
     */
    public void send(AsyncResult result);

    /**
     * Sets the node whose sub tree the requests refer to.
     */
    public void setSubTree(Duid root);
}
