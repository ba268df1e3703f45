package qnext.client.redirect.session;

import java.util.LinkedList;
import java.util.logging.Logger;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.pool.PoolFactory;

/**
 * Session over a pool of senders made by a PoolFactory. Senders given back are lent again, and a
 * new one is made only when none is idle. When the factory refuses to make another, the caller
 * waits for one to be given back.
 */
public class ServerConnection implements RedirectSession
{
	protected Logger log = LogFactory.getLogger(LogCategory.REDIRECT);

	/** longest wait for a sender to come back before giving up */
	private static final long WAIT_MS = 60000;

	private final PoolFactory factory;

	/** senders given back and not lent since */
	private final LinkedList idle = new LinkedList();

	public ServerConnection( PoolFactory factory )
	{
		this.factory = factory;
	}

	public Object getSender() throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MS;
		synchronized ( idle )
		{
			while ( true )
			{
				if ( !idle.isEmpty() )
					return idle.removeFirst();
				try {
					return factory.createObject();
				} catch ( Exception e ) {
					long left = end - System.currentTimeMillis();
					if ( left <= 0 )
						throw e;
					log.info( "waiting for a sender to come back: " + e.getMessage() );
					idle.wait( left );
				}
			}
		}
	}

	public void release( Object sender )
	{
		if ( sender == null )
			return;
		try {
			factory.releaseObject( sender );
		} catch ( Exception e ) {
			// a sender that cannot be handed back is ended instead of lent again
			log.warning( "ending sender that failed to release: " + e.getMessage() );
			try {
				factory.destroyObject( sender );
			} catch ( Exception e2 ) {
				log.warning( "failed to end sender: " + e2.getMessage() );
			}
			// the factory may make a new one now
			synchronized ( idle ) { idle.notifyAll(); }
			return;
		}
		synchronized ( idle )
		{
			idle.addLast( sender );
			idle.notifyAll();
		}
	}
}
