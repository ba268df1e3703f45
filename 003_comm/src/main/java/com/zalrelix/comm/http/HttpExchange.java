/*
 * Holds one request, its listener, the lazily created response and output stream, and a state. The
 * state moves REQUEST_CREATED, REQUEST_SENDING, REQUEST_SENT, RESPONSE_CREATED, RESPONSE_RECEIVED,
 * and cancel() sets CANCELING. markRequestSending and markRequestSent only log when called in the
 * wrong state. createResponse and onResponseReceived set their state whatever the current one is.
 * setRequest reuses the exchange for a new request by resetting everything except the listener.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Tracks the state of one request/response exchange.
 */

class HttpExchange
{
	HttpExchange(final HttpRequest aRequest, final IHttpResponseListener aListener)
	{
		this.request = aRequest;
		this.listener = aListener;
		this.response = null;
		this.state = ExchangeState.REQUEST_CREATED;
	}

	final IHttpResponseListener getListener()
	{
		return this.listener;
	}

	final HttpRequest getRequest()
	{
		return this.request;
	}

	/**
	 * A second call logs a warning and returns the first response unchanged, but still sets
	 * RESPONSE_CREATED.
	 */
	final HttpResponse createResponse()
	{
		if(null == this.response)
		{
			this.response = new HttpResponse(this.request);
		}
		else
		{
			CommLogger.getLogger().traceWarn("HTTPCln", "Trying to create the response while  it is already created");
		}

		this.state = ExchangeState.RESPONSE_CREATED;
		return this.response;
	}

	final void cancel()
	{
		this.state = ExchangeState.CANCELING;
	}

	HttpResponse getResponse()
	{
		return this.response;
	}

	/**
	 * In flight covers REQUEST_SENDING, REQUEST_SENT and RESPONSE_CREATED. REQUEST_CREATED,
	 * RESPONSE_RECEIVED and CANCELING are not in flight.
	 */
	boolean isInFlight()
	{
		return this.state == ExchangeState.REQUEST_SENT
			|| this.state == ExchangeState.RESPONSE_CREATED
			|| this.state == ExchangeState.REQUEST_SENDING;
	}

	boolean isResponseReceived()
	{
		return this.state == ExchangeState.RESPONSE_RECEIVED;
	}

	boolean isCanceling()
	{
		return this.state == ExchangeState.CANCELING;
	}

	boolean hasOutputStream()
	{
		return null != this.outputStream;
	}

	final void markRequestSent()
	{
		if(this.state == ExchangeState.REQUEST_SENDING)
		{
			this.state = ExchangeState.REQUEST_SENT;
		}
		else
		{
			CommLogger.getLogger().traceWarn("HTTPCln", "Sent request is illegal due to state is illegal " + this.state);
		}
	}

	void markRequestSending()
	{
		if(this.state == ExchangeState.REQUEST_CREATED)
		{
			this.state = ExchangeState.REQUEST_SENDING;
		}
		else
		{
			CommLogger.getLogger().traceWarn("HTTPCln", "Sending request is illegal due to state is illegal " + this.state);
		}
	}

	boolean isRequestCreated()
	{
		return this.state == ExchangeState.REQUEST_CREATED;
	}

	/**
	 * Only logs. A state other than RESPONSE_CREATED, or a response built for a different request
	 * object (compared by identity), is reported but not rejected.
	 */
	final void checkResponseState(final HttpResponse aResponse)
	{
		if(this.state != ExchangeState.RESPONSE_CREATED)
		{
			CommLogger.getLogger().traceWarn("HTTPCln", "Response is received in illegal state " + this.state);
		}
		else if(aResponse.getRequest() != this.request)
		{
			CommLogger.getLogger().traceWarn("HTTPCln", "Received response " + aResponse + " is different than created " + this.response);
		}
	}

	void onResponseReceived(final HttpResponse aReponse)
	{
		checkResponseState(aReponse);
		this.state = ExchangeState.RESPONSE_RECEIVED;
	}

	/**
	 * Created once from the request's content sink and then reused. A preferred chunk size of 0
	 * becomes 8196, while a negative value is passed on unchanged.
	 */
	OutputStream getOutputStream()
		throws IOException
	{
		if(null == this.outputStream)
		{
			IHttpContentIn contentIn = this.request.getContentIn();

			int chunkSize = contentIn.getPreferredChunkSize();
			if(chunkSize == 0)
			{

				chunkSize = 8196; // default chunk size
			}

			this.outputStream = contentIn.createOutStream(chunkSize);
		}

		return this.outputStream;
	}

	@Override public String toString()
	{
		return "state=" + this.state;
	}

	/**
	 * Refused only in REQUEST_SENT. From any other state, including RESPONSE_CREATED, the old
	 * response and stream are dropped.
	 */
	final void setRequest(final HttpRequest aRequest)
	{
		if(this.state != ExchangeState.REQUEST_SENT)
		{
			this.request = aRequest;
			this.state = ExchangeState.REQUEST_CREATED;
			this.response = null;
			this.outputStream = null;
		}
		else
		{
			CommLogger.getLogger().traceWarn("HTTPCln", "Trying to change the requst while it is sent");
		}
	}

	private final IHttpResponseListener listener;
	private HttpRequest request;
	private HttpResponse response;

	private enum ExchangeState
	{
		REQUEST_CREATED,
		REQUEST_SENDING,
		REQUEST_SENT,
		RESPONSE_CREATED,
		RESPONSE_RECEIVED,
		CANCELING
	}

	private ExchangeState state;
	private OutputStream outputStream;
}
