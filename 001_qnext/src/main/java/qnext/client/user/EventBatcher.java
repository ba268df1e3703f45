package qnext.client.user;

import java.util.ArrayList;
import java.util.List;

import qnext.client.server.ClientContext;

/**
 * Delivers the node events the dispatcher collected as one batch: each node with events in the
 * batch is notified once. It is pending from a delivery until a delivery finds no events, so the
 * dispatcher keeps delivering in rounds while events go on arriving.
 */
class EventBatcher
{
    private final ClientContext context;
    private final List events;
    private boolean pending = false;

    EventBatcher( ClientContext aContext, List aEvents )
    {
        context = aContext;
        events = aEvents;
    }

    synchronized boolean isPending()
    { return pending; }

    synchronized void setPending( boolean aPending )
    { pending = aPending; }

    /** Events arrived during a round: the round goes on */
    synchronized void markActive()
    {
        pending = true;
    }

    /** Notifies each node that has events in the batch, once, in the order of its first event */
    void flush()
    {
        Object[] batch = events.toArray();
        List notified = new ArrayList();
        for ( int i = 0; i < batch.length; i++ )
        {
            Integer uid = Integer.valueOf( ( (NodeEvent) batch[i] ).getUID() );
            if ( !notified.contains( uid ) )
            {
                notified.add( uid );
                context.notifyNodeEvent( uid.intValue() );
            }
        }
        setPending( !notified.isEmpty() );
    }
}
