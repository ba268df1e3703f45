package qnext.client.internal.query;

import qnext.client.server.ClientContext;

/**
 * Builds exactly one QueryExecutor from the client context at construction and hands that same
 * instance out through getExecutor for the holder's lifetime.
 */
public class QueryHolder {
	// Fields
	private ClientContext server;
	private QueryExecutor executor;
	
	// Constructor
	public QueryHolder(final ClientContext server) {
		this.server = server;
		executor = new QueryExecutor(server);
	}
	
	// Methods
	public QueryExecutor getExecutor() {
		return executor;
	}
}
