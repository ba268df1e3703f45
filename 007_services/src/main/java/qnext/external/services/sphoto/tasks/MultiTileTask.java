/*
 * Resolves a set of image tiles through a chain of subscription requests. The first result, the
 * photo info node, supplies the wanted tile ids, which are mapped to node ids. Tile container
 * nodes then supply the ids of further nodes, and each binary tile that arrives is passed on as a
 * result and removed from the pending list. Each step spawns a child task that has the current
 * task as its parent, and every task in the chain shares one pending collection, so whichever task
 * empties it marks itself done.
 */
package qnext.external.services.sphoto.tasks;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeContainer.ChildList;
import qnext.external.services.common.data.queue.Request;
import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.sphoto.pyramid.TileId;
import qnext.external.services.sphoto.pyramid.node.BinaryTile;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;
import qnext.external.services.sphoto.pyramid.node.TileContainer;

//=============================================================================
/**
 *  Request that walks from the photo info through the tile containers and
 *  subscribes to the pending tiles, handing each received tile on as a result.
 */
public class MultiTileTask
    extends Request
//=============================================================================
{
    protected final static boolean VERBOSE = false;

    /**
     * The container tiles are read from; it is set on the child task and kept by the task that
     * received it.
     */
    protected TileContainer          tileSource;
    private ImageRectUniTile photoInfo;
    /**
     * Tile ids still awaited; the same collection object is handed down to every child task, so
     * removals made by one task are seen by all of them.
     */
    private Collection pendingTiles;
    /**
     * Set only on the path where every pending tile was already mapped and the task subscribes to
     * the photo info's last child.
     */
    private MultiTileTask childTask;
    /**
     * Guard for destroy: 0 until the first destroy call, 1 afterwards.
     */
    private int state = 0;

//-----------------------------------------------------------------------------
    public MultiTileTask( final RequestQueue aQueue, final Sender aSender )
//-----------------------------------------------------------------------------
    {
        super( aQueue, aSender );
    }

//-----------------------------------------------------------------------------
    public void setPendingTiles( final Collection aTiles )
//-----------------------------------------------------------------------------
    {
        pendingTiles = aTiles;
    }

//-----------------------------------------------------------------------------
    public void setPhotoInfo( final ImageRectUniTile aData )
//-----------------------------------------------------------------------------
    {
        photoInfo = aData;
    }

//-----------------------------------------------------------------------------
    public void setTileSource( final TileContainer aSource )
//-----------------------------------------------------------------------------
    {
        tileSource = aSource;
    }

//-----------------------------------------------------------------------------
    public TileContainer getTileSource()
//-----------------------------------------------------------------------------
    {
        return tileSource;
    }

//-----------------------------------------------------------------------------
    public MultiTileTask getChildTask()
//-----------------------------------------------------------------------------
    {
        return childTask;
    }

//-----------------------------------------------------------------------------
    protected void collectTiles(
        final Collection aCollection,
        final ImageRectUniTile aPhotoInfo )
//-----------------------------------------------------------------------------
    {

    }
//=============================================================================
//                  AsyncTask Methods
//=============================================================================

//-----------------------------------------------------------------------------
    @Override
    public void setDone( final boolean aDone )
//-----------------------------------------------------------------------------
    {
        super.setDone( aDone );

        // Only the root task, the one with no parent, notifies, which wakes threads blocked in
        // wait on it.
        if ( null == parent  )
        {
            synchronized (this)
            {
                notifyAll();
            }
        }
    }

//-----------------------------------------------------------------------------
    @Override
    public void onResultReceived( final AsyncResult aResult )
//-----------------------------------------------------------------------------
    {
        Object lRaw = aResult.getValue();
        AbstractNode lInfo = (AbstractNode)lRaw;

        // Dispatches on the node type; nodes of any other type fall through to the release at the
        // end.
        if ( lInfo instanceof ImageRectUniTile )
        {
            ImageRectUniTile lInfo2 = (ImageRectUniTile)lRaw;
            // Error code 2 ends the task with Integer 2 as its result, and the node is not
            // released on this path.
            if ( 2 == lInfo2.getErrorCode())
            {
                setResult( new Integer(2) );
                setDone( true );
                return;
            }

            if ( null == pendingTiles )
            {
                pendingTiles = new LinkedList();
            }
            // Subclasses fill the collection; the base version adds nothing, so the origin tile is
            // requested alone.
            collectTiles( pendingTiles, lInfo2 );
            if ( 0 == pendingTiles.size() )
            {
                pendingTiles.add( TileId.getOrigin() );
            }
            // An empty result leads to one subscription to the last child of the photo info; a
            // non-empty result leads to one subscription for each returned id.
            Collection lUnresolved = lInfo2.mapToDuids( pendingTiles );
            if ( 0 == lUnresolved.size() )
            {
                ChildList lList = lInfo2.getChildList();
                // getCount()-1 selects the last entry in the child list.
                Duid      lDuid = lList.getDuid( lList.getCount()-1 );


                MultiTileTask   self = new MultiTileTask( queue, sender );

                self.setPendingTiles( pendingTiles );
                self.setPhotoInfo( lInfo2 );
                self.setParent( this );
                childTask = self;
                Subscription lSub = new Subscription( lDuid, self, true );
                queue.enqueue( sender, lSub );
                // Returns early, which skips the release at the end of the method.
                return;
            }
            else
            {
                // One child task receives the results of all the subscriptions enqueued below.
                MultiTileTask   self = new MultiTileTask( queue, sender );

                self.setPendingTiles( pendingTiles );
                self.setPhotoInfo( lInfo2 );
                self.setParent( this );

                Iterator lIt = lUnresolved.iterator();
                while( lIt.hasNext() )
                {
                    Duid lDuid = (Duid)lIt.next();

                    Subscription lSub = new Subscription( lDuid, self, true );
                    queue.enqueue( sender, lSub );
                }
            }
        }
        else if ( lInfo instanceof TileContainer )
        {
            TileContainer lInfo2 = (TileContainer)lRaw;
            if ( 2 == lInfo2.getErrorCode())
            {
                setResult( new Integer(2) );
                setDone( true );
                return;
            }

            // tilesFor gives the node ids for the pending tiles within this container; a new child
            // task subscribes to each of them.
            Collection lUnresolved = lInfo2.tilesFor( pendingTiles );

            // generate next level subscriptions
            MultiTileTask     self = new MultiTileTask( queue, sender );

            self.setPendingTiles( pendingTiles );
            self.setTileSource( lInfo2 );
            self.setPhotoInfo( photoInfo );
            self.setParent( this );

            // This task keeps the container as well as handing it to the child.
            tileSource = lInfo2;

            Iterator lIt = lUnresolved.iterator();
            while( lIt.hasNext() )
            {
                Duid lDuid = (Duid)lIt.next();

                Subscription lSub = new Subscription( lDuid, self, true );
                queue.enqueue( sender, lSub );
            }
            return;
        }
        else if ( lInfo instanceof BinaryTile )
        {
            BinaryTile lInfo2 = (BinaryTile)lRaw;

            setResult( lInfo2 );

            // resolveTile gives the tile's id, which is removed from the shared list. The task is
            // done only once that list is empty; with three pending tiles, for example, the third
            // arrival finishes it.
            pendingTiles.remove( lInfo2.resolveTile() );
            setDone( 0 == pendingTiles.size() );
        }
        // Reached by binary tiles, by photo info with ids left to map, and by nodes of other
        // types; the other branches return before this line.
        release( lInfo.getDuid() );
    }

//-----------------------------------------------------------------------------
    public void destroy()
//-----------------------------------------------------------------------------
    {
        // Clears the references at most once. The first call moves state from 0 to 1 and clears
        // them, and later calls see 1 and return. The check is repeated inside the lock, so of two
        // racing first calls only one clears.
        boolean       lDestroy = true;
        if ( 0 == state )
        {
            synchronized( this )
            {
                if ( 0 == state )
                {
                    state   = 1;
                }
                else
                {
                    return;
                }
            }
        }
        else if ( 1 == state )
        {
            lDestroy = false;
        }
        if ( ! lDestroy ) {  return; }
        photoInfo   = null;
        tileSource  = null;
        pendingTiles = null;
        childTask   = null;
    }

//=============================================================================
}//class MultiTileTask
//=============================================================================
