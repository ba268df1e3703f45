package qnext.external.services.common.data.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import qnext.external.services.common.data.Duid;
import qnext.external.services.common.data.Subscription;
import qnext.external.services.common.data.interf.Callback;
import qnext.external.services.common.data.interf.Observer;
import qnext.external.services.common.data.interf.Sink;
import qnext.external.services.common.data.node.AbstractNode;
import qnext.external.services.common.data.node.NodeCache;
import qnext.external.services.common.data.send.DataSendBase.SubTreeNotifier;
import qnext.external.services.lib.async.task.result.AsyncResult;
import qnext.external.services.lib.command.core.BaseCommand;
import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.CommandResult;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.Event;
import qnext.external.services.lib.command.core.RequestBuilder;

/**
 * A view of a node sub tree of the node cache in its context (the NodeCache of the context's
 * environment). The view is told the root of the sub tree through its input (setSubTree), requests
 * the nodes it shows by subscribing to them (setVersion), and is handed each node as it arrives
 * (onResult). A node that arrives again once loaded (it changed in the cache) is posted to the
 * listeners of roiSource instead, which hand it back through childChanged. Starting the view's
 * command requests the root; releasing it withdraws every request (onStop).
 */
public abstract class DataView extends Event
{
	/** Duids whose nodes have arrived since they were requested. */
	protected final Set loadedItems = Collections.synchronizedSet( new HashSet() );

	/** Duids the view subscribes to, in the order requested. */
	protected final Set requestedItems = Collections.synchronizedSet( new LinkedHashSet() );

	/** The listeners told of the nodes of the sub tree that change once loaded. */
	protected final SubTreeNotifier roiSource = new SubTreeNotifier();

	private final RequestTracker requestTracker = new RequestTracker();

	private Duid rootDuid;

	private volatile boolean destroyed = false;

	/** Receives the nodes the view subscribed to. */
	private final Sink nodeSink = new Sink()
	{
		public void accept( AsyncResult result )
		{
			if( true == destroyed )
				return;
			AbstractNode node = ( AbstractNode )result.getValue();
			if( null == node )
				return;
			Duid duid = node.getDuid();
			boolean first = loadedItems.add( duid );
			if( true == first || duid.equals( getRootDuid() ) )
				onResult( result );
			else
				roiSource.post( result );
		}
	};

	/**
	 * The output the view reports to.
	 */
	public abstract void setOutUpdateRepresentation( Observer updateObs );

	/**
	 * The input the view is driven through (its SubTreeListener).
	 */
	public abstract Callback getInSelectRepresentation();

	/**
	 * Handles a node the view requested; the result holds the node.
	 */
	protected abstract void onResult( AsyncResult result );

	protected final CommandFactory createHandler()
	{
		return createCommandFactory();
	}

	/**
	 * The command of the view: it requests the root when run, and withdraws the requests when
	 * released.
	 */
	protected CommandFactory createCommandFactory()
	{
		return new CommandHandler( this );
	}

	public synchronized Duid getRootDuid()
	{
		return rootDuid;
	}

	/**
	 * Sets the root of the sub tree the view shows.
	 */
	public synchronized void setRootDuid( Duid rootDuid )
	{
		this.rootDuid = rootDuid;
	}

	public RequestTracker getRequestTracker()
	{
		return requestTracker;
	}

	/**
	 * The node cache of the view's context, or null without one.
	 */
	protected NodeCache getDataSource()
	{
		Context context = getContext();
		if( null == context )
			return null;
		RequestBuilder builder = context.getBuilder();
		return ( null == builder ) ? null : ( NodeCache )builder.get( NodeCache.class );
	}

	/**
	 * Requests the nodes of duids (under the root) that are not requested yet, and again those that
	 * have arrived already, which the view asks for once more (a region laid out again lacks them);
	 * exclusive withdraws the requests of the nodes not among them.
	 */
	protected void setVersion( Collection duids, boolean exclusive )
	{
		NodeCache source = getDataSource();
		if( null == source || true == destroyed )
			return;
		List toWithdraw = new ArrayList();
		List toRequest = new ArrayList();
		synchronized( requestedItems )
		{
			if( true == exclusive )
			{
				for( Iterator it = requestedItems.iterator(); it.hasNext(); )
				{
					Duid duid = ( Duid )it.next();
					if( false == duids.contains( duid ) )
					{
						toWithdraw.add( duid );
						it.remove();
					}
				}
			}
			for( Iterator it = duids.iterator(); it.hasNext(); )
			{
				Duid duid = ( Duid )it.next();
				if( null != duid && ( true == requestedItems.add( duid ) || true == loadedItems.remove( duid ) ) )
					toRequest.add( duid );
			}
		}
		withdraw( source, toWithdraw );
		Duid root = getRootDuid();
		for( Iterator it = toRequest.iterator(); it.hasNext(); )
		{
			Duid duid = ( Duid )it.next();
			requestTracker.add( root, duid );
			source.onNodeEvent( new Subscription( duid, nodeSink, true ) );
		}
		if( true == destroyed )
			withdraw( source, toRequest );
	}

	/**
	 * Requests the root of the sub tree, again when it is requested already, so its current
	 * version arrives.
	 */
	public void requestRoot()
	{
		Duid root = getRootDuid();
		NodeCache source = getDataSource();
		if( null == root || null == source || true == destroyed )
			return;
		requestedItems.add( root );
		loadedItems.remove( root );
		source.onNodeEvent( new Subscription( root, nodeSink, true ) );
		if( true == destroyed )
			withdraw( source, Collections.singletonList( root ) );
	}

	/**
	 * A loaded child changed: its current version is handed to onResult.
	 */
	protected void childChanged( Duid child )
	{
		NodeCache source = getDataSource();
		if( null == source || true == destroyed || false == requestedItems.contains( child ) )
			return;
		AbstractNode node = source.duidToNode( child );
		if( null != node )
		{
			loadedItems.add( child );
			onResult( new AsyncResult( node ) );
		}
	}

	/**
	 * The view stops: every request is withdrawn.
	 */
	protected void onStop()
	{
		NodeCache source = getDataSource();
		List all;
		synchronized( requestedItems )
		{
			all = new ArrayList( requestedItems );
			requestedItems.clear();
		}
		if( null != source )
			withdraw( source, all );
		loadedItems.clear();
		requestTracker.clear();
	}

	private void withdraw( NodeCache source, List duids )
	{
		for( Iterator it = duids.iterator(); it.hasNext(); )
		{
			Duid duid = ( Duid )it.next();
			loadedItems.remove( duid );
			requestTracker.remove( duid );
			source.onNodeEvent( new Subscription( duid, nodeSink, false ) );
		}
	}

	/**
	 * Closes the view's command and withdraws its requests; no node reaches it any more.
	 */
	public void destroy()
	{
		destroyed = true;
		super.destroy();
		onStop();
	}

	/**
	 * Which nodes were requested under which parent.
	 */
	public static class RequestTracker
	{
		private final Map childrenByParent = new HashMap();

		public synchronized void add( Duid parent, Duid child )
		{
			Set children = ( Set )childrenByParent.get( parent );
			if( null == children )
			{
				children = new HashSet();
				childrenByParent.put( parent, children );
			}
			children.add( child );
		}

		public synchronized void remove( Duid child )
		{
			for( Iterator it = childrenByParent.values().iterator(); it.hasNext(); )
				( ( Set )it.next() ).remove( child );
		}

		public synchronized boolean isRequested( Duid parent, Duid child )
		{
			Set children = ( Set )childrenByParent.get( parent );
			return null != children && children.contains( child );
		}

		public synchronized void clear()
		{
			childrenByParent.clear();
		}
	}

	/**
	 * The command of a view: opening it requests the root, closing it releases the view.
	 */
	public class CommandHandler extends BaseCommand
	{
		public CommandHandler( CommandHost host )
		{
			super( host );
		}

		public CommandResult doOpen()
		{
			requestRoot();
			return CommandResult.STARTED;
		}

		public CommandResult doClose()
		{
			return release();
		}

		/**
		 * Withdraws the view's requests (onStop).
		 */
		public CommandResult release()
		{
			onStop();
			return CommandResult.DONE;
		}
	}

	/**
	 * The input of a view (the methods of an EventSink): requests and signals go to onInput, the
	 * root of the sub tree to setSubTree, and nodes of the sub tree posted by roiSource to
	 * onChildChanged. In mode 1 dispatch hands selections to onSelect on a worker thread, in their
	 * order; otherwise at once.
	 */
	public abstract class SubTreeListener
		extends qnext.external.services.lib.command.core.SubTreeListener
		implements Callback
	{
		private int mode = 0;

		private ExecutorService worker;

		public SubTreeListener( Event owner )
		{
			super( owner );
		}

		public abstract void onSelect( AsyncResult evt );

		public abstract void onInput( AsyncResult evt );

		public abstract void onChildChanged( Duid child );

		public synchronized void setMode( int mode )
		{
			this.mode = mode;
		}

		public void dispatch( final AsyncResult evt )
		{
			ExecutorService queue = null;
			synchronized( this )
			{
				if( 1 == mode )
				{
					if( null == worker )
					{
						worker = Executors.newSingleThreadExecutor( new ThreadFactory()
						{
							public Thread newThread( Runnable r )
							{
								Thread thread = new Thread( r, "DataView dispatch" );
								thread.setDaemon( true );
								return thread;
							}
						} );
					}
					queue = worker;
				}
			}
			if( null == queue )
			{
				onSelect( evt );
				return;
			}
			queue.execute( new Runnable()
			{
				public void run()
				{
					if( false == destroyed )
						onSelect( evt );
				}
			} );
		}

		public void requestRoot()
		{
			DataView.this.requestRoot();
		}

		public void childChanged( Duid child )
		{
			DataView.this.childChanged( child );
		}

		public void onNodeAdded( AsyncResult addInfo )
		{
			onChildChanged( ( ( AbstractNode )addInfo.getValue() ).getDuid() );
		}

		public void request( AsyncResult result )
		{
			onInput( result );
		}

		public void send( AsyncResult result )
		{
			onInput( result );
		}

		public void setSubTree( Duid root )
		{
			setRootDuid( root );
			requestRoot();
		}

		public void destroy()
		{
			super.destroy();
			synchronized( this )
			{
				if( null != worker )
					worker.shutdown();
				worker = null;
			}
		}
	}
}
