package qnext.client.redirect.session;

/**
 * A session to the redirect server: lends a sender (a connection.HttpSender) for one request,
 * which the request gives back with release when done.
 */
public interface RedirectSession
{
	/** lends a sender, waiting for one to come back when the pool may not make another */
	Object getSender() throws Exception;

	/** gives a sender back; null is ignored */
	void release( Object sender );
}
