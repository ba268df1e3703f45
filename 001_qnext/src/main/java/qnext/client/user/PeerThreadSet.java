package qnext.client.user;

import com.zalrelix.utility.LockObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.client.server.PeerThread;

public class PeerThreadSet
{
    private PeerNode owner;

    private final List threads = Collections.synchronizedList( new ArrayList() );

    private LockObject lock = new LockObject();

    public PeerThreadSet( PeerNode aOwner )
    {
        owner = aOwner;
    }

    public int getThreadCount()
    {
        return threads.size();
    }

    public void copyFrom( PeerThreadSet aThreads )
    {
        synchronized ( threads )
        {
            threads.clear();
            for ( int i = 0; i < aThreads.threads.size(); i++ )
                threads.add( aThreads.threads.get( i ) );
        }
    }

    public PeerThread getThread( int aIndex )
    {
        return (PeerThread) threads.get( aIndex );
    }

    /** The first thread of the node, or null when it has none. */
    public PeerThread getPrimary()
    {
        synchronized ( threads )
        {
            return threads.isEmpty() ? null : (PeerThread) threads.get( 0 );
        }
    }

    public PeerThread getThread()
    {
        return getPrimary();
    }

    public boolean hasThreads()
    {
        return getThreadCount() > 0;
    }

    /** True while the node has a thread that is alive and neither blocked, failed nor stopped. */
    public boolean isActive()
    {
        return hasLiveThread();
    }

    /**
     * Shuts the node's threads down (and those of its children with aRecursive); aForce closes
     * persistent threads too; a node added as a proxy is left alone unless aAllowProxied.
     */
    public void closeAll( boolean aRecursive, boolean aForce, boolean aAllowProxied )
    {
        if ( aRecursive )
        {
            for ( int i = 0; i < owner.getChildCount(); i++ )
                owner.getChildAt( i ).threads.closeAll( true, aForce, aAllowProxied );
        }

        if ( !aAllowProxied && owner.isAddedAsProxy() )
            return;

        Object[] list = getThreadsArray();
        for ( int i = 0; i < list.length; i++ )
        {
            PeerThread thread = (PeerThread) list[i];
            if ( aForce )
                thread.setPersistent( false );
            thread.shutdown();
        }
    }

    public void addThread( PeerThread aThread )
    {
        threads.add( aThread );
    }

    public void removeThread( PeerThread aThread )
    {
        threads.remove( aThread );
    }

    public Object[] getThreadsArray()
    {
        return threads.toArray();
    }

    protected boolean hasLiveThread()
    {
        synchronized( threads )
        {
            if ( getThreadCount() == 0 )
                return false;

            for ( int i = 0; i < getThreadCount(); i++ )
            {
                PeerThread thread = getThread( i );
                if ( !thread.isBlocked()
                    && !thread.isFailed() && !thread.isStopped() && thread.isAlive() )
                    return true;
            }
            return false;
        }
    }

    public boolean hasUsableThread()
    {
        if ( getThreadCount() < 2 )
            return false;

        synchronized ( threads )
        {
            for ( int i = 0; i < getThreadCount(); i++ )
            {
                PeerThread thread = getThread( i );
                if ( !thread.isFailed() && !thread.isStopped() && !thread.isConnected()
                    && thread.isAlive() )
                    return true;
            }
            return false;
        }
    }

    public boolean hasOpenThread()
    {
        if ( getThreadCount() < 1 )
            return false;

        synchronized ( threads )
        {
            for ( int i = 0; i < getThreadCount(); i++ )
            {
                PeerThread thread = getThread( i );
                if ( thread.isOpen() && !thread.isFailed() && thread.isAlive() )
                    return true;
            }
            return false;
        }
    }

    public void updateThreads( boolean aRecursive, boolean aForce, boolean aAllowProxied )
    {
        if ( aRecursive )
        {
            for ( int i = 0; i < owner.getChildCount(); i++ )
                owner.getChildAt( i ).threads.updateThreads( true, aForce, aAllowProxied );
        }

        if ( !hasLiveThread() || ( !aAllowProxied && owner.isAddedAsProxy() ) )
            return;

        synchronized ( threads )
        {
            for ( int i = 0; i < getThreadCount(); i++ )
            {
                if ( aForce )
                    getThread( i ).setForceUpdate( true );
                getThread( i ).refresh();
            }
        }
    }

    /**
     * Adds a thread for this node; when it is the first live one, the node
     * is put into the online list and attached to the thread's handler.
     */
    protected void onThreadAdded( PeerThread aThread )
    {
        if ( !owner.hasDirectConnection() )
            return; // no direct connection

        try
        {
            lock.waitForLock();

            boolean hadLive = hasLiveThread();
            addThread( aThread );
            owner.getModel().nodeChanged( owner.getNode() );

            if ( !hadLive && hasLiveThread() )
            {
                // only add the node if it is not in the online list yet
                if ( owner.context.getOnlineNode().findChild( aThread.getUid() ) == null )
                {
                    // Add this node to the online list (an unknown one shows as a visitor)
                    PeerNodeClient newNode = (PeerNodeClient) owner.copy();
                    owner.context
                        .addChild( owner.context.getOnlineNode(), newNode );

                    if ( owner.isKnownPeer() == true )
                    {
                        if ( owner.getServer().getUid() != aThread.getUid() )
                            owner.getServer().getPeerList().addUid(
                                aThread.getUid() );
                        owner.context.refreshNodes( owner.getUID(), true );
                    }

                    // attach this node to the thread's handler
                    aThread.getHandler().attachPeer( owner, true );
                }
                owner.context.getTreeModel().resortNode( owner.getNode() );
            }
        }
        finally
        {
            lock.releaseLock();
        }

    }

    /**
     * Removes a thread; when no live thread is left, the online list and the
     * thread's handler are updated.
     */
    protected void onThreadRemoved( PeerThread aThread )
    {
        if ( !owner.hasDirectConnection() )
            return; // no direct connection

        try
        {
            lock.waitForLock();

            removeThread( aThread );
            owner.getModel().nodeChanged( owner.getNode() );

            if ( !hasLiveThread() )
            {
                PeerNode onlineList = owner.context.getOnlineNode();
                PeerNode existing = onlineList.findChild( aThread.getUid() );
                boolean foundInOnlineList = existing != null;

                if ( existing != null )
                    owner.context.removeChild( onlineList, existing );

                // look the node up by uid; only known peers count
                existing = owner.context.findNodeByUid( aThread.getUid() );
                if ( existing != null
                    && existing.isKnownPeer() == false )
                    existing = null;

                // no known node for this uid: detach it from the handler
                if ( existing == null )
                    aThread.getHandler().detachPeer( owner.getUID() );
                else if ( foundInOnlineList )
                {
                    // node was in the online list: attach it again and refresh
                    aThread.getHandler().attachPeer( owner, false );

                    owner.context.refreshNodes( owner.getUID(), false );
                }

                owner.context.getTreeModel().resortNode( owner.getNode() );
            }
        }
        finally
        {
            lock.releaseLock();
        }
    }

    public PeerThread getFreeThread()
    {
        synchronized ( threads )
        {
            for ( int i = 0; i < getThreadCount(); i++ )
            {
                PeerThread thread = getThread( i );
                if ( thread.isConnected() && !thread.isFailed() && !thread.isBusy() )
                    return thread;
            }
            return null;
        }
    }

    public ArrayList getActiveThreads()
    {
        ArrayList active = new ArrayList();
        synchronized ( threads )
        {
            for ( int i = 0; i < getThreadCount(); i++ )
            {
                PeerThread peerThread = getThread( i );
                if ( peerThread.isConnected()
                    && !peerThread.isFailed() )
                    active.add( peerThread );
            }
            return active;
        }
    }
}
