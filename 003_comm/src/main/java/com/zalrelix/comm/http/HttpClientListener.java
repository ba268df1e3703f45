package com.zalrelix.comm.http;

import com.zalrelix.comm.PeerInfo;

/**
 * Receives session and message events from the HTTP server handler.
 */

public interface HttpClientListener
{
	/**
	 * Called from HttpServerHandler.sessionOpened with the peer stored on the session.
	 */
	public void onSessionOpened(PeerInfo peerInfo);

	/**
	 * The method is called when a new request has been received.
	 */
	void onMessageReceived(PeerInfo peerInfo, IHttpRequestClient request);

	/**
	 * Called when the session reports an exception.
	 *
	 * @param t - The {@link Throwable} to investigate
	 * @return {@code true} if the connection needs to be closed, {@code false} otherwise.
	 */

	boolean onExceptionCaught(PeerInfo peerInfo, Throwable t);

	/**
	 * The method is called when the request content has been fully received;
	 * the given response is sent afterwards.
	 */
	boolean onMessageCompleted(PeerInfo peerInfo, IHttpRequestClient request, IHttpResponseMessage response);

	/**
	 * Called from HttpServerHandler.sessionClosed with the same session peer.
	 */
	public void onSessionClosed(PeerInfo peerInfo);
}
