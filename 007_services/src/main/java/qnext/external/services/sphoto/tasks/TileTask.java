/*
 * Waits for the photo info node from a subscription, hands it on as the task's result and marks
 * the task done. Every node received is released afterwards, whatever its type. A node that is not
 * photo info is released without ending the task. When the task has no parent, marking it done
 * wakes the threads waiting on it.
 */
package qnext.external.services.sphoto.tasks;

import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.queue.Request;
import qnext.external.services.common.data.queue.RequestQueue;
import qnext.external.services.common.data.send.Sender;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.sphoto.pyramid.node.ImageRectUniTile;

//=============================================================================
/**
 *  Request that waits for the photo info node and hands it on as its result.
 */
public class TileTask
    extends Request
//=============================================================================
{
    protected final static boolean VERBOSE = false;

//-----------------------------------------------------------------------------
    public TileTask( final RequestQueue aQueue, final Sender aSender )
//-----------------------------------------------------------------------------
    {
        super( aQueue, aSender );
    }

//=============================================================================
//
//                  AsyncTask Methods
//
//=============================================================================
    @Override
    public void onResultReceived( final AsyncResult aResult )
    {
        AbstractNode lInfo = (AbstractNode)aResult.getValue();

        if ( lInfo instanceof ImageRectUniTile )
        {
            // Only photo info sets the result and ends the task.
            setResult( (ImageRectUniTile)lInfo );
            setDone( true );
        }
        // The release comes after setDone, so waiting threads may wake before the node is
        // released.
        release( lInfo.getDuid() );
    }

//-----------------------------------------------------------------------------
    @Override
    public void setDone( final boolean aDone )
//-----------------------------------------------------------------------------
    {
        super.setDone( aDone );

        // Only a task with no parent notifies its waiters.
        if ( null == parent  )
        {
            synchronized (this)
            {
                notifyAll();
            }
        }
    }

//=============================================================================
}//TileTask
//=============================================================================
