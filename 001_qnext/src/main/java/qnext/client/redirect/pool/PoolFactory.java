package qnext.client.redirect.pool;

import java.io.Closeable;

/**
 * Makes, hands back and ends the objects of a pool. The pool asks for a new object only when it
 * has no idle one, and ends an object with destroyObject once it gives up on it.
 */
public abstract class PoolFactory
{
	/** makes a new object for the pool */
	public abstract Object createObject() throws Exception;

	/** called when a borrowed object comes back to the pool, before it is lent again */
	public abstract void releaseObject( Object o ) throws Exception;

	/** ends an object the pool no longer keeps; closeable objects are closed */
	public void destroyObject( Object o ) throws Exception
	{
		if ( o instanceof Closeable )
			((Closeable) o).close();
	}
}
