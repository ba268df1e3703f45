/*
 * Keeps the client context it is constructed with and declares query, which takes a query string
 * and a root and returns a QueryResult.
 */
package qnext.client.internal.query;

import qnext.client.server.ClientContext;

public class QueryExecutor {
	// Fields
	private ClientContext server;

	// Constructor
	protected QueryExecutor(ClientContext server) {
		this.server = server;
	}

	// Methods
	public QueryResult query(final String query, final String root) {
		return null;
	}
}
