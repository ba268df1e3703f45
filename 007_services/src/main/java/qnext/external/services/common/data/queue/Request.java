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
    protected final RequestQueue queue;
    protected final Sender sender;
    /** The request that made this one; a child hands its result and its completion on to it. */
    protected Request parent;
    private volatile Object result;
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

    public void setParent(Request parent) {
        this.parent = parent;
    }

    /**
     * The value the request produced (for the root request, the last one its children produced).
     */
    public void setResult(Object value) {
        result = value;
        if (null != parent) {
            parent.setResult(value);
        }
    }

    public Object getResult() {
        return result;
    }

    /**
     * true marks the request answered (markReady); false leaves it open. Either way a child passes
     * the call on to its parent, so the root request learns of every step.
     */
    public void setDone(boolean isDone) {
        if (isDone) {
            markReady(true);
        }
        if (null != parent) {
            parent.setDone(isDone);
        }
    }

    /**
     * Ends the delivery of duid to this request, as requestDuid.
     */
    public void release(Duid duid) {
        requestDuid(duid);
    }

    /**
     * Ends the delivery of duid to this request.
     */
    public void requestDuid(Duid duid) {
        sender.onNodeEvent(new Subscription(duid, this, false));
    }
}
