package qnext.client.zone;

import qnext.client.server.PeerThread;
import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * The controller of a peer link as the plug-in API sees it: a caller may wait for the next data
 * the link receives that no parser took (awaitResponse), and may open another link to the same
 * peer carrying an object of its own (createThread).
 */
public class ThreadController
{
    private final PeerThread thread;
    private int waiting;
    private boolean delivered;
    private Object response;

    public ThreadController( PeerThread aThread )
    {
        thread = aThread;
    }

    public PeerThread getThread()
    {
        return thread;
    }

    /**
     * Blocks until the link receives data no parser took, and returns it; null when the link
     * closes first.
     */
    public synchronized Object awaitResponse()
    {
        if ( thread.isClosed() )
            return null;
        waiting++;
        try
        {
            while ( !delivered )
            {
                try
                {
                    wait();
                }
                catch ( InterruptedException e )
                {
                    return null;
                }
            }
            delivered = false;
            Object result = response;
            response = null;
            notifyAll();
            return result;
        }
        finally
        {
            waiting--;
        }
    }

    /**
     * Hands received data to a waiting caller: true when one took it. The link hands null as it
     * closes, which wakes every waiting caller.
     */
    public synchronized boolean offerResponse( Object aData )
    {
        if ( aData == null )
        {
            while ( waiting > 0 )
            {
                response = null;
                delivered = true;
                notifyAll();
                try
                {
                    wait( 100 );
                }
                catch ( InterruptedException e )
                {
                    return false;
                }
            }
            return false;
        }
        if ( waiting == 0 || delivered )
            return false;
        response = aData;
        delivered = true;
        notifyAll();
        return true;
    }

    /**
     * Opens another link to the peer of this link, with the object set on it; false when the
     * peer's node or addresses are not known.
     */
    public boolean createThread( Object anObject )
    {
        int uid = thread.getUid();
        if ( uid <= 0 || thread.getContext().getAccountManager().getActiveAccount() == null )
            return false;
        PeerNode node = thread.getContext().getAccountManager().getActiveAccount().getPeerTree().findNodeByUid( uid );
        if ( !( node instanceof PeerNodeClient ) || !( (PeerNodeClient) node ).isIPSet() )
            return false;
        PeerThread created = PeerThread.connect( thread.getContext(), (PeerNodeClient) node, false, 0 );
        created.setUserObject( anObject );
        return true;
    }
}
