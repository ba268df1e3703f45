package com.zalrelix.comm.http;

/**
 * HTTP response whose status line can be set.
 */

public interface HttpResponseMessage
	extends IHttpMessageSet, IHttpResponse
{
	/**
	 * Sets the numeric status code sent in the status line, e.g. 404.
	 */
	public void setStatusCode(int code);

	public void setReasonPhrase(String phrase);
}
