/*
 * Runs each request through the subclass's doRequest and shuts the transport down on any failure.
 * closeConnection sets the state to Disconnecting before calling closeTransport, and does so only
 * while the state is active; a later call only logs. Any Throwable from doRequest closes the
 * connection first and then goes to the exchange as an error.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;

/**
 * HTTP client that closes its connection when executing a request fails.
 */

abstract class AbstractHttpClient extends HttpClientBase
{
	public AbstractHttpClient(final IPropertiesConnection properties)
	{
		super(properties);
	}

	@Override public synchronized boolean isConnected()
	{
		return getState().isActive();
	}

	protected abstract void closeTransport();

	@Override public final void closeConnection()
	{
		if(isConnected())
		{
			setState(ClientState.Disconnecting);
			try
			{
				// A failure while closing is logged as a warning and swallowed, so it does not
				// reach the caller. The state stays Disconnecting.
				closeTransport();
			}
			catch(final Throwable th)
			{
				CommLogger.getLogger().traceWarn("HTTPCln", "Close http client failed", th);
			}
		}
		else
		{
			if(AbstractHttpClient.logClientInfo)
			{
				CommLogger.getLogger().traceInfo("HTTPCln", "Http Client already closed");
			}
		}
	}

	@Override protected final void doExecute(final HttpRequest aRequest, final HttpClientBase.HttpExchange aCurrentExchange)
	{
		try
		{
			doRequest(aRequest, aCurrentExchange);
		}

		catch(final Throwable th)
		{
			// The connection is closed before the error callback runs, so the listener sees a
			// client that is already disconnecting. An exception thrown by the listener itself is
			// logged, not rethrown.
			closeConnection();

			try
			{
				aCurrentExchange.error(th);
			}
			catch(final Throwable thr)
			{
				CommLogger.getLogger().traceErr("HTTPCln",
					DbgEx.toString(this, 1) + " Exception in listener", thr);
			}
		}
	}

	protected abstract void doRequest(final HttpRequest aMessage, final HttpClientBase.HttpExchange aCurrentExchange)
		throws IOException, ProtocolCodecException;

	@Override public String toString()
	{
		return super.toString() + ", state=" + getState();
	}
}
