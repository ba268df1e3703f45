/*
 * Passes client events to the server's postClientEvent on a background daemon thread, in the order
 * they were enqueued. Producers call enqueue, which appends under the pump's monitor and wakes the
 * thread. run takes events one at a time and discards them once the client reports shutdown.
 */
package qnext.client.server;

import java.util.ArrayList;

import qnext.client.internal.ClientEvent;

public class ClientEventPump extends Thread
{
    private final ArrayList events = new ArrayList();
    private ClientContext client;
    
    /**
     * The thread is started as the last step, after client is assigned, so run never sees a null
     * client.
     */
    protected ClientEventPump(ClientContext c)
    {
        super(c.threadGroup, "Web Client Event Pump");
        
        setDaemon(true);
        
        client = c;
        start();
    }
    
    public void enqueue(ClientEvent event)
    {
        synchronized(this)
        {
            events.add(event);
            notifyAll();
        }
    }
    
    private ClientEvent dequeue()
    {
        ClientEvent event;
        
        while(true)
        {
            synchronized(this)
            {
                // After any wake-up, including an interrupt, the loop takes the lock again and
                // re-checks the queue, so dequeue returns only when an event is there.
                if (events.size() <= 0)
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                else
                {
                    event = (ClientEvent)events.get(0);
                    events.remove(0);
                    return event;
                }
            }
        }
    }
    
    public void run()
    {
        ClientEvent event;
        
        while(true)
        {
            event = dequeue();
            
            // Events taken after shutdown are still removed from the queue but are not posted.
            if (client.isShutdown() == false)
                client.server.postClientEvent(event);
        }
    }
}
