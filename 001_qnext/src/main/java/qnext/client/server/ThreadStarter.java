package qnext.client.server;

/**
 * Starts a peer thread from a thread of its own (PeerThreadList.runAll), unless it was started
 * already.
 */
public class ThreadStarter extends Thread
{
    private final PeerThread thread;

    public ThreadStarter( PeerThread aThread )
    {
        super( "ThreadStarter " + aThread.getName() );
        setDaemon( true );
        thread = aThread;
    }

    public PeerThread getThread()
    {
        return thread;
    }

    public void run()
    {
        synchronized ( thread )
        {
            if ( thread.getState() == Thread.State.NEW )
                thread.start();
        }
    }
}
