package qnext.external.services.common.data.queue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.send.Sender;

/**
 * The node requests in flight, one a node: a second request for a node waits behind the first
 * and gets its answer, so a sender is asked once.
 */
public class RequestQueue {
    private final Map inFlight = new HashMap();

    /**
     * Queues the request that is the subscription's sink, and subscribes it to the sender unless
     * a request for the same node is in flight.
     */
    public void enqueue(Sender sender, Subscription subscription) {
        Request request = (Request) subscription.getFilter();
        Duid duid = subscription.getDuid();
        synchronized (this) {
            Request last = (Request) inFlight.get(duid);
            if (null != last) {
                while (null != last.waiting) {
                    last = last.waiting;
                }
                last.waiting = request;
                return;
            }
            inFlight.put(duid, request);
        }
        sender.onNodeEvent(subscription);
    }

    synchronized void finished(Request request) {
        for (Iterator it = inFlight.values().iterator(); it.hasNext();) {
            if (it.next() == request) {
                it.remove();
                return;
            }
        }
    }
}
