package qnext.external.services.common.http;

import qnext.client.http.HTTPConnect;

/**
 * Answers the HTTP requests that reach a service.
 */
public interface HttpServer
{
	/**
	 * Answers the request of connect; mode is 1 for GET, 2 for POST and 3 for a resource request.
	 * False when the request was not handled.
	 */
	public boolean handle(HTTPConnect connect, int mode);
}
