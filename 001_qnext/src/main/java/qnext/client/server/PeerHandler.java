package qnext.client.server;

import java.util.ArrayList;
import java.util.List;

import qnext.client.user.PeerNode;
import qnext.client.user.PeerNodeClient;

/**
 * The handler of one peer link (known to the registry by the link's id): it holds the contact
 * nodes the link stands for (PeerThreadSet attaches a node when its first live link comes up)
 * and reports them on line and off line. While paused, attached nodes are reported only when
 * the pause ends. Terminating it detaches its nodes, closes the link and takes it out of the
 * registry.
 */
public class PeerHandler
{
    private final PeerThreadRegistry registry;
    private final int id;
    private volatile boolean paused;
    private volatile boolean terminated;
    private volatile boolean started;
    private final List peers = new ArrayList();
    private final List unreported = new ArrayList();

    public PeerHandler( PeerThreadRegistry aRegistry, int aSocketHandlerId, boolean aPaused )
    {
        registry = aRegistry;
        id = aSocketHandlerId;
        paused = aPaused;
    }

    public int getId()
    {
        return id;
    }

    /** The link this handler serves, or null once it is gone */
    public PeerThread getThread()
    {
        return PeerThread.findLink( id );
    }

    /** Starts handling: true when the link of this id exists and is not closed. */
    public boolean start()
    {
        PeerThread thread = getThread();
        started = !terminated && thread != null && !thread.isClosed();
        return started;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setPaused( boolean aPaused )
    {
        Object[] report;
        synchronized ( peers )
        {
            paused = aPaused;
            if ( aPaused )
                return;
            report = unreported.toArray();
            unreported.clear();
        }
        for ( int i = 0; i < report.length; i++ )
            reportOnline( (PeerNode) report[i], true );
    }

    /** The contact's node is served by this link; aNotify reports it on line. */
    public void attachPeer( PeerNode aNode, boolean aNotify )
    {
        synchronized ( peers )
        {
            if ( terminated )
                return;
            for ( int i = peers.size() - 1; i >= 0; i-- )
                if ( ( (PeerNode) peers.get( i ) ).getUID() == aNode.getUID() )
                    peers.remove( i );
            peers.add( aNode );
            if ( aNotify && paused )
            {
                unreported.add( aNode );
                return;
            }
        }
        if ( aNotify )
            reportOnline( aNode, true );
    }

    /** The contact of this uid is no longer served by the link: reported off line. */
    public void detachPeer( int aUid )
    {
        List removed = new ArrayList();
        synchronized ( peers )
        {
            for ( int i = peers.size() - 1; i >= 0; i-- )
            {
                PeerNode node = (PeerNode) peers.get( i );
                if ( node.getUID() == aUid )
                {
                    peers.remove( i );
                    unreported.remove( node );
                    removed.add( node );
                }
            }
        }
        for ( int i = 0; i < removed.size(); i++ )
            reportOnline( (PeerNode) removed.get( i ), false );
    }

    public PeerNode[] getPeers()
    {
        synchronized ( peers )
        {
            return (PeerNode[]) peers.toArray( new PeerNode[peers.size()] );
        }
    }

    private void reportOnline( PeerNode aNode, boolean anOnline )
    {
        if ( aNode instanceof PeerNodeClient )
            registry.getApp().updateOnline( (PeerNodeClient) aNode, anOnline );
    }

    /** Detaches the nodes, closes the link and leaves the registry. */
    public void terminate()
    {
        PeerNode[] list;
        synchronized ( peers )
        {
            if ( terminated )
            {
                registry.removeThread( this );
                return;
            }
            terminated = true;
            list = (PeerNode[]) peers.toArray( new PeerNode[peers.size()] );
            peers.clear();
            unreported.clear();
        }
        registry.removeThread( this );
        for ( int i = 0; i < list.length; i++ )
            reportOnline( list[i], false );
        PeerThread thread = getThread();
        if ( thread != null && !thread.isClosed() )
        {
            thread.setPersistent( false );
            thread.disconnect();
        }
    }
}
