/*
 * Parses HTTP responses incrementally from a cumulative buffer, keeping progress in an
 * EncodingContext stored under the session attribute PrefNotPersCURRENT_RESPONSE so one response
 * may span many doDecode calls. The context's state moves through the status line, an optional 100
 * Continue block, the headers, the body and chunked trailers. The HttpResponse is emitted once its
 * headers are complete, body bytes go out as HttpRequestPacketIn packets, and a closing packet
 * ends the response and clears the attribute. finishDecode completes responses whose body runs
 * until the connection closes.
 */
package com.zalrelix.comm.filter.httpcodec;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.filter.codec.DecoderProtocolCumulative;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.comm.filter.codec.DecoderProtocolOutput;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.http.HttpTransactionContext;
import com.zalrelix.comm.http.content.HttpRequestPacketIn;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.SessionInfo;

import java.io.IOException;
import java.nio.charset.Charset;

final class HttpResponseDecoder extends DecoderProtocolCumulative
{

    /**
     * Shared by status, header, trailer and chunk-size parsing.
     */
    private HeaderLineReader lineReader = new HeaderLineReader();
    /**
     * These flags are read from logger tags once, when the class loads.
     */
    private static final boolean rawLogEnabled = CommLogger.getLogger().canLogInfo("HTTPRawResp");
    /**
     * True unless the TypeHttpClientDef tag names a type other than TYPE_NIO_2, which is its
     * default; it decides whether the response comes from an HttpTransactionContext or is built
     * from an HttpRequest.
     */
    private static final boolean useRequestHolder = FactoryHttp.TYPE_NIO_2 == CommLogger.getLogger().getTag(
            "TypeHttpClientDef", FactoryHttp.TYPE_NIO_2);

    private static final boolean traceIllegalClose = CommLogger.getLogger().getTag("HttpClientTraceIllegalClose", false);

    @Override
    protected boolean doDecode(ISession session, ByteBuffer buffer, DecoderProtocolOutput out) throws Exception
    {
		if (rawLogEnabled)
			try
			{
				// Reads the text for the log from a duplicate rather than from the buffer being
				// decoded.
				ByteBuffer rawlog = buffer.duplicate();

				CommLogger.getLogger().traceInfo("HTTPRawResp",
				        "----> " + SessionInfo.describe(session)
				                + " Thread " + Thread.currentThread() + " size "
				                + rawlog.remaining());
				CommLogger.getLogger().traceInfo("HTTPRawResp",
				        rawlog.getString(Charset.defaultCharset().newDecoder()));
				CommLogger.getLogger().traceInfo("HTTPRawResp", "<-----" + session + " isClosing="+session.isClosing()
				        + " isConnected= " + session.isConnected());
			}
			catch (Throwable t)
			{
			}
		HttpResponse response = null;
		// A null context means a new response starts here; otherwise the call resumes one left
		// unfinished by an earlier call.
		EncodingContext ctx = (EncodingContext) session.getAttribute("PrefNotPersCURRENT_RESPONSE");
        if (ctx == null)
        {
			if (useRequestHolder)
			{
				// CURRENT_REQUEST is expected to hold a transaction context in this mode and a
				// bare HttpRequest otherwise, so the cast fails if it holds the other kind.
				response = ((HttpTransactionContext) session.getAttribute("CURRENT_REQUEST")).getResponse();
			}
			else
			{
				HttpRequest req = (HttpRequest) session.getAttribute("CURRENT_REQUEST");
				response = new HttpResponse(req);
			}
			ctx = new EncodingContext(response);
            session.setAttribute("PrefNotPersCURRENT_RESPONSE", ctx);
		}

		if (ctx.getState() == XMODE_STATUS)
        {
            // Remaining is taken before readStatusLine, which may consume bytes, so the 1024 limit
            // applies to everything that was buffered.
            int remaining=buffer.remaining();
            if (!readStatusLine(ctx.getResponse(), buffer))
            {
                // Without a complete status line, up to 1024 buffered bytes just wait for more
                // (as HttpRequestParser waits for a request line). Anything longer is rejected.
                if (remaining>1024)
                {
                    throw new DecoderProtocolException("Illegal response code");
                }
                return false;
            }
            // A 100 Continue status is followed by its own header block and then the real status
            // line, which the interim state handles.
            if (ctx.getResponse().getStatusCode() == 100)
                ctx.setState(XMODE_INTERINFO);
            else
                ctx.setState(XMODE_HEADERS_START);
        }
		if (ctx.getState() == XMODE_INTERINFO)
        {
            String line = null;
            // Interim header lines are read and discarded until the blank line that ends them.
            for (;;)
            {
                line = lineReader.readLine(buffer);
                if (line == null)
                    return false;
                if (0 == line.length())
                {
                    ctx.setState(XMODE_HEADERS_START);
                    // The real status line overwrites the 100 status in the same response; if it
                    // is not buffered yet, the state falls back to XMODE_STATUS so the next call
                    // reads it.
                    if (!readStatusLine(ctx.getResponse(), buffer))
					{
						ctx.setState(XMODE_STATUS);
						return false;
					}

					break;
                }
            }
        }
        if (ctx.getState() == XMODE_HEADERS_START)
        {
            // readHeaders sets XMODE_HEADERS_END on success, and isReadUntilClose below relies on
            // that.
            if (!readHeaders(ctx, buffer))
                return false;
			if (traceIllegalClose && isReadUntilClose(ctx))
			{ // remember the session so the end of its TCP connection can be marked later
				session.setAttribute("wait.session.to.mark.end.of.body", Boolean.TRUE);
			}
            // The response with its headers is passed on before any body byte, and only once,
            // because the state has already left XMODE_HEADERS_START.
            out.write(ctx.getResponse());
            out.flush();
        }

        if (ctx.getState() == XMODE_HEADERS_END)
        {
            if (!readBody(session, ctx, buffer, out))
                return false;
        }
        // readBody sets XMODE_CHUNK_MODE for every kind of body, but only chunked responses have
        // trailers to read; all others finish at once.
        if (ctx.getResponse().isChunked() && ctx.getState() == XMODE_CHUNK_MODE)
        {
			if (!readTrailers(ctx, buffer))
                return false;
        }
        // The final packet marks the end, and removing the context makes the next call start a new
        // response.
        ctx.setState(XMODE_FINISHED);
        out.write(new HttpRequestPacketIn(ctx.getResponse(), ctx.getWriteMode()));
        out.flush();
        session.removeAttribute("PrefNotPersCURRENT_RESPONSE");

        return true; 
	}

	/**
	 * True for a non-chunked response with a negative sequence number whose headers are done, that
	 * is, one whose body has no declared end.
	 */
	private boolean isReadUntilClose(EncodingContext ctx)
	{
		boolean res = false;
		if (ctx != null
				&& ctx.getResponse() != null
				&& !ctx.getResponse().isChunked()
				&& ctx.getResponse().getSequenceNumber() < 0
				&& ctx.getState() == XMODE_HEADERS_END) // looks as read until close response format
			res = true;
		return res;
	}

	/**
	 * When decoding ends for the session, a response that reads until close is complete, so it is
	 * finished here; any other partial response is left as it is.
	 */
	@Override
    public void finishDecode(ISession session, DecoderProtocolOutput out) throws Exception
    {
        EncodingContext ctx = (EncodingContext) session.getAttribute("PrefNotPersCURRENT_RESPONSE");
		if (isReadUntilClose(ctx))
			finishResponse(session, out, ctx);
    }

    private void finishResponse(ISession session, DecoderProtocolOutput out, EncodingContext ctx)
    {
        ctx.setState(XMODE_FINISHED);
        out.write(new HttpRequestPacketIn(ctx.getResponse(), ctx.getWriteMode()));
        out.flush();
        session.removeAttribute("PrefNotPersCURRENT_RESPONSE");
    }

    /**
     * Header lines are parsed into the response as they are read, so if the blank line has not
     * arrived yet, a later call continues with the next line.
     */
    private boolean readHeaders(EncodingContext ctx, ByteBuffer buffer)
        throws Exception
    {
        if (!readHeaderLines(ctx.getResponse(), buffer))
        {
            return false;
        }
        else
        {
            ctx.setState(XMODE_HEADERS_END);
            return true;
        }
    }

    /**
     * Trailer lines are parsed into the response like header lines, and the blank line that ends
     * them moves the state to XMODE_FINAL.
     */
    private boolean readTrailers(EncodingContext ctx, ByteBuffer buffer)
		        throws Exception {
		if (!readHeaderLines(ctx.getResponse(), buffer))
		{
			return false;
		}
		ctx.setState(XMODE_FINAL);
					return true;
				}

    private boolean readHeaderLines(HttpResponse response, ByteBuffer buffer)
        throws Exception
    {
        for (;;)
        {
            String line = lineReader.readLine(buffer);
            if (line == null)
            {
                return false;
            }
            if (line.length() == 0)
            {
                break;
            }
            else
            {
                lineReader.parseHeaderLine(line, response);
                continue;
            }
        }
        return true;
    }

    private boolean readBody(ISession session, EncodingContext ctx, ByteBuffer buffer,
			DecoderProtocolOutput out) throws Exception
    {
        // A response already marked finished gets no further body processing, and the call reports
        // that decoding is not done.
        if (ctx.getResponse().isFinished())
        {
            return false;
        }
        if (ctx.getResponse().isChunked())
        {
            for (;;)
            {
                // A write mode of -1 means a chunk-size line comes next; after parsing, the write
                // mode holds that chunk's byte count.
                if (ctx.getWriteMode() == XMODE_BEFORE_CHUNK)
                {
                    String line = lineReader.readLine(buffer);
                    if (line == null)
                    {
                        return false;
                    }
                    ctx.setWriteMode(HeaderLineReader.parseChunkSize(line));
                    // Size 0 marks the last chunk; breaking here leaves the trailer lines for
                    // readTrailers.
                    if (ctx.getWriteMode() == 0)
                    {
                        break;
                    }
                }
                // Waits until the whole chunk and its CRLF are buffered, so size 10 needs 12
                // remaining bytes; readChunk depends on this for its absolute reads.
                if (ctx.getWriteMode() + 2 > buffer.remaining())
                {
                    return false;
                }
                readChunk(buffer, ctx, out, true);
                // A response marked finished while its data is still arriving is treated as
                // cancelled.
                if (ctx.getResponse().isFinished())
                {
                    throw new CancelledTransferException();
                }
                ctx.setWriteMode(XMODE_BEFORE_CHUNK);
            }
		}
		else
        {
            if (ctx.getResponse().getSequenceNumber() > 0L)
            {
                // A write mode of -1 here means the remaining length is not set yet, so it is
                // seeded from the sequence number, cast to int.
                if (ctx.getWriteMode() == XMODE_BODYLESS)
                {
                    ctx.setWriteMode((int)ctx.getResponse().getSequenceNumber());
                }
                int remain = buffer.remaining();
				writeFixedBody(buffer, ctx, out, true);
                if (ctx.getResponse().isFinished())
                    throw new CancelledTransferException("Canacaled download for " + ctx.getResponse());
                // The bytes actually consumed are measured from the buffer; for example, with 1000
                // expected and 600 buffered, 400 remain and the call waits for more.
                int moved = remain - buffer.remaining();
                ctx.setWriteMode(ctx.getWriteMode() - moved);
                if (ctx.getWriteMode() > 0)
                {
                    return false;
                }
            }
            else
            {
                // With no usable length, a response that should carry a body is passed on piece by
                // piece and never completes here; finishDecode ends it when the connection closes.
                if (!isBodyless(session, ctx.getResponse()))
                {
					writeUnknownLengthBody(buffer, ctx, out, true);
                    if (ctx.getResponse().isFinished())
                    {
                        throw new CancelledTransferException("Canacaled download for " + ctx.getResponse());
                    }
                    return false;
                }
				// For a bodyless response, any bytes left in the buffer are drained and discarded.
				writeFixedBody(buffer, ctx, out, false);
            }
        }
        ctx.setState(XMODE_CHUNK_MODE);
        return true;
    }

	// Passes the available body bytes on as a packet, or drops them when isLastBuf is false.
    public void writeFixedBody(ByteBuffer buffer, EncodingContext ctx, DecoderProtocolOutput out, boolean isLastBuf)
	        throws Exception {
		boolean isLastBufResult = false;
		HttpRequestPacketIn res = null;
		if (isLastBuf)
        {
            // Only bytes of this response are passed on; for example, with 400 left and 500
            // buffered, 400 go out and the packet is flagged as last.
            int moved = Math.min(buffer.remaining(), ctx.getWriteMode());
			if (moved == ctx.getWriteMode())
            {
				isLastBufResult = true;
            }
			res = new HttpRequestPacketIn(ctx.getResponse(), moved, buffer, ctx.getWriteMode(), isLastBufResult);
			out.write(res);
			out.flush();
		}
		else
		{
			byte collectionTarget[] = new byte[buffer.remaining()];
			buffer.get(collectionTarget);
		}
	}

	// Passes everything left in the buffer on as a packet, or drops it when isLastBuf is false.
	public void writeUnknownLengthBody(ByteBuffer buffer, EncodingContext ctx, DecoderProtocolOutput out,
			boolean isLastBuf) throws Exception {
		if (isLastBuf)
		{
			// An empty buffer produces no packet.
			if (buffer.hasRemaining())
			{
				out.write(new HttpRequestPacketIn(ctx.getResponse(), buffer.remaining(), buffer));
		            out.flush();
			}
		}
		else
		{
			byte collectionTarget[] = new byte[buffer.remaining()];
			buffer.get(collectionTarget);
		}
	}

    private void readChunk(ByteBuffer buffer, EncodingContext ctx, DecoderProtocolOutput out, boolean isLastBuf)
        throws Exception
    {
		int size = ctx.getWriteMode();
		// Absolute reads check the CRLF after the chunk data without moving the position.
		if (buffer.get(buffer.position()+size) != '\r' || buffer.get(buffer.position()+size+1) != '\n')
            throw new IOException("Invalid HTTP response - chunk does not end with CRLF");
        if (isLastBuf)
		{
			out.write(new HttpRequestPacketIn(ctx.getResponse(), size, buffer));
			out.flush();
		}
		else
		{
			buffer.skip(size);
		}
        // These two reads step over the chunk's trailing CRLF, after the data bytes have been
        // passed on or skipped.
        buffer.get();
        buffer.get();
    }

    private boolean isBodyless(ISession session, HttpResponse response)
    {
        // A 204 or 304 status, a zero sequence number, a 200 answering a proxy CONNECT in
        // progress, or any HEAD request means no body follows.
        int status = response.getStatusCode();
        if (status == 204 || status == 304)
            return true;
        if (response.getSequenceNumber() == 0L)
            return true;
        if (session.getAttribute("PROXY_CONNECT_IN_PROGRESS") != null && status == 200)
            return true;
        String method = response.getRequest().getMethod();
        return method.equalsIgnoreCase("HEAD");
    }

    private boolean readStatusLine(HttpResponse response, ByteBuffer buffer)
        throws Exception
    {
        String line = lineReader.readLine(buffer);
        if (line == null)
            return false;
        // One empty line before the status line is tolerated, such as a CRLF left over after the
        // previous message.
        if (line.length() == 0)
        {
            line = lineReader.readLine(buffer);
            if (line == null)
                return false;
        }
        HeaderLineReader.parseStatusLine(line, response);
        return true;
    }

	/**
	 * These are the states of the response context, advanced in this order by doDecode;
	 * XMODE_FINAL is set after the trailers and then replaced by XMODE_FINISHED.
	 */
	private static final int XMODE_STATUS = 0;
	private static final int XMODE_INTERINFO = 1;
	private static final int XMODE_HEADERS_START = 2;
	private static final int XMODE_HEADERS_END = 3;
	private static final int XMODE_CHUNK_MODE = 4;
	private static final int XMODE_FINAL = 5;
	private static final int XMODE_FINISHED = 6;
	/**
	 * These two are write-mode markers, not states: -1 means either that no fixed length has been
	 * seeded yet or that a chunk-size line is expected next.
	 */
	private static final int XMODE_BODYLESS = -1;
	private static final int XMODE_BEFORE_CHUNK = -1;

}
