package qnext.external.services.common.data.queue;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.lib.async.task.result.AsyncResult;

/**
 * A request for a node, queued in a RequestQueue and answered by a Sender. Requests for a node
 * already asked for wait behind the first one and get its answer.
 */
public abstract class Request implements Sink {
    private final RequestQueue queue;
    private final Sender sender;
    private volatile boolean done = false;
    private volatile AsyncResult answer;
    /** The next request for the same node, answered after this one. */
    protected Request waiting;

    protected Request(RequestQueue queue, Sender sender) {
        this.queue = queue;
        this.sender = sender;
    }

    public abstract void onResultReceived(AsyncResult result);

    public final void accept(AsyncResult result) {
        if (!done) {
            answer = result;
            onResultReceived(result);
        }
    }

    /**
     * Marks the request answered (isNew: with a node just delivered) and answers the requests
     * waiting behind it.
     */
    public void markReady(boolean isNew) {
        done = true;
        queue.finished(this);
        Request next = waiting;
        if (null != next && null != answer) {
            next.accept(answer);
        }
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Ends the delivery of duid to this request.
     */
    public void requestDuid(Duid duid) {
        sender.onNodeEvent(new Subscription(duid, this, false));
    }
}
