package qnext.client.properties;

import qnext.client.server.ClientContext;

/**
 * What shows the properties of a user (the details the server holds of the user, and the user's
 * standing in the contact list) while a PropertyQuery fetches them.
 */
public interface PropertyHost {

	/** The client the properties are looked up for. */
	public ClientContext getContext();

	/** Tells the user how the query goes. */
	public void setStatus(String status);

	/**
	 * Hands the result over once the query ended, found or not.
	 *
	 * @param data the properties (only the user's number when nothing was found)
	 * @param skipCache the query asked the server rather than the cache
	 * @param complete the query has ended
	 */
	public void finish(PropertyData data, boolean skipCache, boolean complete);
}
