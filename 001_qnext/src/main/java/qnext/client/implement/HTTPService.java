package qnext.client.implement;

import java.net.Socket;

import qnext.client.http.HTTPConnect;

/**
 * What serves the HTTP requests of a peer: the services and the HTTP applications.
 */
public interface HTTPService
{

	public abstract String getIdentification();

	public abstract boolean processGet( HTTPConnect connect );

	public abstract boolean processPost( HTTPConnect connect );

	public abstract boolean processResourceRequest( HTTPConnect connect );

	public abstract boolean sendingResource( HTTPConnect connect, String resourceName );

	public abstract void processChildConnection( HTTPConnect connect, int childCount, Socket socket );
}
