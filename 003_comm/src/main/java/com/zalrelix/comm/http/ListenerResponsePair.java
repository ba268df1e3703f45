package com.zalrelix.comm.http;

/**
 * Pairs a response listener with the response to deliver to it.
 */

class ListenerResponsePair
{
	/**
	 * Both references are stored as given, without null checks, and never change.
	 */
	public ListenerResponsePair(final IHttpResponseListener aListener, final HttpResponse aResponse)
	{
		this.listener = aListener;
		this.response = aResponse;
	}

	final IHttpResponseListener getListener()
	{
		return this.listener;
	}


	final HttpResponse getResponse()
	{
		return this.response;
	}

	private final IHttpResponseListener listener;
	private final HttpResponse response;
}
