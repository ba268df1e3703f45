/*
 * Connects the session layer to an HttpClientListener. Request headers arrive as
 * IHttpRequestClient messages and are passed on at once. Body data arrives as HttpResponsePacketIn
 * packets, which handleContent copies into an output stream stored on the session. An empty packet
 * marks the end of the body. The stream and byte-count attributes are then removed and the content
 * is disposed. The listener fills a fresh response, the response is written, and the session is
 * closed if the response says Connection: close. Peer info is read from the session attribute
 * TcpPeerInfo.attr.key.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.PeerInfo;
import com.zalrelix.comm.TcpPeerInfo;
import com.zalrelix.comm.common.IAdapterHandler;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.http.content.HttpResponsePacketIn;
import com.zalrelix.comm.http.content.IHttpContentIn;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server side session handler: forwards incoming requests and their content
 * to the {@link HttpClientListener} and writes back the response.
 */

class HttpServerHandler
	extends IAdapterHandler
{
	/**
	 * Session attribute keys for the body stream and the running byte count. Both live across the
	 * packets of one request and are cleared when its body completes.
	 */
	private static final String INPUT_STREAM_KEY = "Input.Content.Server.Output.Stream";
	private static final String TOTAL_TRANSFER_KEY = "Total.Transfer.Server.Output.Stream";

	private final HttpClientListener listener;

	HttpServerHandler(HttpClientListener aListener)
	{
		super();
		this.listener = aListener;
	}


	@Override public void exceptionCaught(ISession session, Throwable t)
		throws Exception
	{
		// The listener decides whether the error ends the session; returning true closes it.
		TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute("TcpPeerInfo.attr.key");

		if(this.listener.onExceptionCaught(tcpPeerInfo, t))
		{
			session.close();
		}
	}

	private void handleContent(ISession session, HttpResponsePacketIn in, PeerInfo peerInfo)
		throws IOException
	{
		HttpRequest request = (HttpRequest) in.getMessage();

		IListenerTransfer listener = request.getContentIn().getListenerTransfer();
		long contentLength = 0;
		// For a packet flagged as last, the counter is created at zero if it does not exist yet
		// and the listener gets a start event. A true reply cancels the request's transfer.
		if(null != listener && in.isLast())
		{
			addTransferred(session, 0);
			if(request.getContentIn().getListenerTransfer().transferProgress(new EventTransferProgress(request.getContentLength())))
			{
				listener.transferProgress(new EventTransferProgress(true, contentLength, request.getContentLength()));

				request.cancelTransfer();
			}
		}
		if(in.isEmpty())
		{
			// The response is bound to the request before the listener sees it, so
			// onMessageCompleted fills in an existing response. Its boolean result does not change
			// what happens next.
			HttpResponse response = new HttpResponse((HttpRequest) in.getMessage());

			// Clearing both attributes lets the next request on the same session start with a new
			// stream and a count of zero.
			session.removeAttribute(INPUT_STREAM_KEY);
			session.removeAttribute(TOTAL_TRANSFER_KEY);
			request.getContentIn().dispose();
			if(null != listener)
			{
				contentLength = ((HttpRequest) in.getMessage()).getContentLength();
				listener.transferProgress(new EventTransferProgress(false, contentLength, contentLength));
			}

			this.listener.onMessageCompleted(peerInfo, (IHttpRequestClient) in.getMessage(), response);


			response.markStartTime();
			session.write(response);


			final String connection = response.getHeader("Connection");
			// Only the exact lowercase value close triggers closing, so "Close" leaves the session
			// open. The close comes after write() returns.
			boolean closeConnection = (null != connection && "close".equals(connection));


			if(closeConnection)
			{
				session.close();
			}
		}
		else
		{
			OutputStream outputStream = getOrCreateOutputStream(session, request.getContentIn());


			int offset = in.getOffset();
			// The bytes are copied in slices of at most the preferred chunk size. For example,
			// offset 20000 with 8196 gives 8196, 8196, 3608. A preferred size of zero means the
			// default 8196, as for the stream; a negative size throws instead of looping forever.
			int chunkSize = request.getContentIn().getPreferredChunkSize();
			if(chunkSize == 0)
			{
				chunkSize = 8196; // default chunk size
			}
			while(offset != 0)
			{
				int allowedMax = Math.min(chunkSize, offset);
				if(allowedMax <= 0)
				{
					throw new IllegalStateException("read bytes count out of range");
				}

				byte[] bytes = new byte[allowedMax];
				// Takes allowedMax bytes from the packet buffer, so the next slice continues where
				// this one ended.
				in.getBuffer().get(bytes);
				outputStream.write(bytes);
				// addTransferred returns the count before this slice is added. After slices of
				// 8196 and 8196, the second progress event therefore reports 8196.
				int transferredSize = addTransferred(session, allowedMax);
				outputStream.flush();
				// A true reply cancels the request's transfer, but the loop still copies the rest
				// of this packet.
				if(null != listener && listener.transferProgress(new EventTransferProgress(EventTransferProgress.State.InProgress, allowedMax, transferredSize, request.getContentLength())))
				{
					listener.transferProgress(new EventTransferProgress(true, 0L, request.getContentLength()));
					request.cancelTransfer();
				}

				offset -= allowedMax;
			} 
		}
	}


	/**
	 * Messages of any other type are ignored.
	 */
	@Override public void messageReceived(ISession session, Object message)
		throws Exception
	{
		TcpPeerInfo tcpPeerInfo = (TcpPeerInfo) session.getAttribute("TcpPeerInfo.attr.key");


		if(message instanceof IHttpRequestClient)
		{
			this.listener.onMessageReceived(tcpPeerInfo, (IHttpRequestClient) message);
		}
		else if(message instanceof HttpResponsePacketIn)
		{
			handleContent(session, (HttpResponsePacketIn) message, tcpPeerInfo);
		}
	}

	@Override public void messageSent(ISession session, Object message)
		throws Exception
	{
	}

	@Override public void sessionClosed(ISession session)
		throws Exception
	{
		PeerInfo tcpPeerInfo = (PeerInfo) session.getAttribute("TcpPeerInfo.attr.key");


		this.listener.onSessionClosed(tcpPeerInfo);
	}

	@Override public void sessionCreated(ISession session)
		throws Exception
	{

	}

	@Override public void sessionIdle(ISession session, IdleStatus status)
		throws Exception
	{
		super.sessionIdle(session, status);
	}

	@Override public void sessionOpened(final ISession session)
		throws Exception
	{
		this.listener.onSessionOpened((PeerInfo) session.getAttribute("TcpPeerInfo.attr.key"));
	}


	/**
	 * Created on the first body packet of a request and reused through the session attribute
	 * afterwards. A chunk size of zero means 8196.
	 */
	private final OutputStream getOrCreateOutputStream(ISession session, IHttpContentIn aIn)
		throws IOException
	{
		OutputStream retStream = (OutputStream) session.getAttribute(INPUT_STREAM_KEY);
		if(retStream == null)
		{
			int chunkSize = aIn.getPreferredChunkSize();
			if(chunkSize == 0)
			{
				chunkSize = 8196; // default chunk size
			}
			retStream = aIn.createOutStream(chunkSize);

			session.setAttribute(INPUT_STREAM_KEY, retStream);
		}
		return retStream;
	}

	/**
	 * Creates the per-session counter on first use. getAndAdd returns the value before adding, so
	 * a call with 0 only creates or reads the counter.
	 */
	private final int addTransferred(ISession session, int aNumber)
	{
		AtomicInteger retValue = (AtomicInteger) session.getAttribute(TOTAL_TRANSFER_KEY);
		if(retValue == null)
		{
			retValue = new AtomicInteger(0);
			session.setAttribute(TOTAL_TRANSFER_KEY, retValue);
		}
		return retValue.getAndAdd(aNumber);
	}
}
