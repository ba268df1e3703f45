/*
 * Provides blocking HTTP operations for a session: GET, POST and HEAD requests, packet upload, and
 * file transfer to and from disk. Every public operation builds a request with HttpRequestBuilder
 * and passes it to executeRequest. That method sets the read timeout and redirect count, hands the
 * builder to the subclass's sendRequest, rejects a null response and checks the status before
 * optional debug logging. The static transfer helper copies streams in chunks and reports progress
 * to a listener that can cancel the copy. Packets are encoded into bytes by the ProtocolSession
 * given at construction before they are posted.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.CancelledTransferException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.IncompleteResponseException;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.data.base.MimeType;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

/**
 * Subclasses supply only sendRequest; every public method here is final, so request building,
 * status checks and logging stay the same for all transports.
 */
abstract class AbstractHttpTransport
{
    protected static final EIMLogger logger = EIMLogger.getInstance();
    /**
     * Sampled once when the class loads, so a later change of the log level does not turn HTTP
     * tracing on or off.
     */
    protected static final boolean httpDebug = logger.canLogInfo(LogModule.YIM_HTTP);

    protected final ClientSettings config;
    protected final ProxyEx proxy;
    protected final int connectTimeout = 15 * 1000;
    /**
     * Set on every request by executeRequest, in milliseconds (30 seconds).
     */
    protected final int readTimeout = 30 * 1000;
    private final ProtocolSession packetCodec;

    public AbstractHttpTransport(ClientSettings settings, ProxyEx proxy, ProtocolSession packetCodec)
    {
        this.config = settings;
        this.proxy = proxy;
        this.packetCodec = packetCodec;
    }

    /**
     * Decodes the whole array as UTF-8 and logs the text when HTTP tracing is on; fetchString and
     * postString use it for response bodies. Every Java platform must support UTF-8, so the catch
     * only turns the checked exception into an unchecked one.
     */
    public static final String toUtf8String(byte[] data)
    {
        String result;
        try
        {
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }

        if (httpDebug) logger.traceInfo(LogModule.YIM_HTTP, "String response: " + result);

        return result;
    }

    /**
     * Joins cookies as name=value pairs separated by "; " for a Cookie header; for example,
     * cookies a=1 and b=2 give "a=1; b=2". A null or empty collection gives null rather than an
     * empty string.
     */
    protected final static String toCookieHeader(Collection<Cookie> cookies)
    {
        if (null != cookies && cookies.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); )
            {
                Cookie cookie = it.next();
                sb.append(cookie.getName()).append('=').append(cookie.getValue());
                if (it.hasNext())
                {
                    sb.append("; ");
                }
            }
            return sb.toString();
        } else
        {
            return null;
        }
    }

    /**
     * Copies data from the input stream to the output stream, notifying the listener about the progress and closing
     * the streams on request.
     */
    protected final static void transfer(boolean send, InputStream in, long length, int chunkSize, boolean closeIn,
                                         OutputStream out, boolean closeOut, IListenerTransfer listener)
            throws IOException
    {
        // Only sending requires a known size. When receiving, a length of zero or less means
        // unknown: every later check tests length > 0, so the copy then runs to end of stream.
        if (send && length < 0) throw new IllegalArgumentException("Negative size: " + length);
        if (null == in) throw new NullPointerException("Input stream");
        if (null == out) throw new NullPointerException("Output stream");
        // A chunk size of zero or less falls back to 8 KiB.
        if (chunkSize <= 0) chunkSize = 8 * 1024;
        long bytesWrite = 0;
        boolean cancel = false;
        try
        {
            if (null != listener)
            {
                // The first event carries only the expected length, so the listener can cancel by
                // returning true before any byte is read.
                cancel = listener.transferProgress(new EventTransferProgress(length));
            }

            byte[] buffer = new byte[chunkSize];
            while (false == cancel)
            {
                int nrBytes = in.read(buffer);
                if (nrBytes < 0)
                {
                    break;
                } else if (nrBytes == 0)
                {
                    // A zero-byte read is retried. The loop ends only on end of stream, on
                    // cancellation or on reaching length.
                    continue;
                }

                // Data beyond the expected length is dropped. With length 100, 90 bytes already
                // written and a 20-byte read, only 10 bytes are written, and the length check
                // below then ends the loop.
                if (length > 0 && bytesWrite + nrBytes > length)
                {
                    logger.traceErr(LogModule.YIM_HTTP, "Input stream contains more data than specified: "
                            + (bytesWrite + nrBytes) + '>' + length);
                    nrBytes = (int) (length - bytesWrite);
                }
                bytesWrite += nrBytes;
                out.write(buffer, 0, nrBytes);
                // Flushing after each chunk means the progress reported next counts only bytes
                // already handed on to out.
                out.flush();

                // The raw dump shows at most the first 2048 bytes of each chunk.
                if (AbstractSession.DEBUG_RAW)
                {
                    logger.traceInfo(LogModule.YIM_RAW, DbgEx.toString((send ? "Send: " : "Receive: ")
                            + nrBytes + '/' + bytesWrite, buffer, 0, Math.min(2048, nrBytes), 0, true));
                }

                if (null != listener)
                {
                    cancel = listener.transferProgress(new EventTransferProgress(nrBytes, bytesWrite, length));
                }

                if (length > 0 && bytesWrite >= length)
                {
                    break;
                }
            }

            // A known length that was not reached is treated as a cancellation; for example, end
            // of stream after 80 of 100 bytes makes the caller get CancelledTransferException. A
            // transfer the listener cancelled skips this check.
            if (false == cancel && length > 0 && length != bytesWrite)
            {
                if (httpDebug) logger.traceWarn(LogModule.YIM_HTTP, (send ? "Send" : "Receive")
                        + " data is differ from expected: " + bytesWrite + "!=" + length);
                // Set cancel to throw a cancelled transfer exception
                cancel = true;
            }

            //Notify the progress listener that the transfer is completed
            if (null != listener)
            {
                // The closing event tells the listener whether the transfer ended cancelled and
                // how many bytes were written.
                listener.transferProgress(new EventTransferProgress(cancel, bytesWrite, length));
            }
        } catch (IOException e)
        {
            if (null != listener)
            {
                // On an I/O failure the listener gets the exception with the byte count so far,
                // then the same exception is rethrown; the finally block still closes the streams.
                listener.transferProgress(new EventTransferProgress(e, bytesWrite, length));
            }
            throw e;
        } finally
        {
            // Closing in finally runs on success, cancellation and I/O failure alike. A close
            // error is only logged and never replaces the outcome of the copy.
            if (closeOut)
            {
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    if (false == "insufficient data written".equals(e.getMessage()))
                    {
                        // The short-write message is not logged.
                        logger.traceWarnWithError(LogModule.YIM_HTTP, "Cannot properly closed output stream on data transfer", e);
                    }
                }
            }
            if (closeIn)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    logger.traceWarnWithError(LogModule.YIM_HTTP, "Cannot properly closed input stream on data transfer", e);
                }
            }
        }

        // Thrown only after both streams are handled, and covers both a listener cancel and a
        // short transfer.
        if (cancel)
        {
            throw new CancelledTransferException("Transfer cancelled");
        }
    }

    /////////////////////////////
    // Managing methods

    public final byte[] fetchBytes(URL url, Collection<Cookie> cookies) throws IOException, ProtocolCodecException
    {
        // The body is read through IHttpContentInSimple; a response with any other content type
        // ends in ClassCastException here.
        IHttpResponseClient response = executeRequest(HttpRequestBuilder.newGet(url, cookies, -1, null));
        return ((IHttpContentInSimple) response.getContentIn()).getAsBytes();
    }

    /**
     * Returns the response without reading the body, so the caller decides how to consume it.
     */
    public final IHttpResponseClient fetch(URL url, Collection<Cookie> cookies) throws IOException,
            ProtocolCodecException
    {
        return executeRequest(HttpRequestBuilder.newGet(url, cookies, -1, null));
    }

    public final String fetchString(URL url, Collection<Cookie> cookies) throws IOException, ProtocolCodecException
    {
        return toUtf8String(fetchBytes(url, cookies));
    }

    public final byte[] postBytes(URL url, Collection<Cookie> cookies, byte[] data) throws IOException,
            ProtocolCodecException
    {
        IHttpResponseClient result = executeRequest(HttpRequestBuilder.newPost(url, cookies, data));
        return ((IHttpContentInSimple) result.getContentIn()).getAsBytes();
    }

    public final String postString(URL url, Collection<Cookie> cookies, byte[] data) throws IOException,
            ProtocolCodecException
    {
        return toUtf8String(postBytes(url, cookies, data));
    }

    /**
     * Sends a HEAD request. Because checkStatus lets HEAD through with any status, this returns
     * normally for every response the transport delivers.
     */
    public final void execute(URL url, Collection<Cookie> cookies) throws IOException, ProtocolCodecException
    {
        executeRequest(HttpRequestBuilder.newHead(url, cookies));
    }

    /**
     * Upload packet via HTTP transport to server.
     * 
     * @param putUrl
     *            URL to upload packet.
     * @param packet
     *            packet to upload to server.
     * @param closeNotification
     *            optional Name-Value pair that is placed to header.
     */
    public final void upload(URL putUrl, Collection cookies, ActionPacket packet, NameValuePair closeNotification)
            throws IOException, ProtocolCodecException
    {
        // The packet is encoded before the request is built, so an encoding failure sends nothing.
        byte[] data = packetCodec.encodePacket(packet);
        if (AbstractSession.DEBUG_RAW)
        {
            logger.traceInfo(LogModule.YIM_RAW, DbgEx.toString("Upload packet: ", data, 0, 128, 0, true));
        }
        HttpRequestBuilder builder = HttpRequestBuilder.newPost(putUrl, cookies, data);
        if (null != closeNotification)
        {
            // The close notification travels as an extra header on the same POST.
            builder.getRequest().setHeader(closeNotification.getName(), closeNotification.getValue());
        }
        executeRequest(builder);
    }

    /**
     * Posts the file to the specified URL. An incomplete response is accepted if its status is OK.
     * 
     * @param file
     *            the file to send.
     * @param url
     *            an URL.
     * @param listener
     *            a listener for tracking the transfer progress.
     */
    public final void downloadResumable(File file, URL url, Collection<Cookie> cookies, IListenerTransfer listener)
            throws IOException, ProtocolCodecException
    {
        final HttpRequestBuilder builder = HttpRequestBuilder.newPostFile(url, cookies, file, listener);
        try
        {
            executeRequest(builder);
        } catch (IncompleteResponseException ex)
        {
            // An incomplete response is accepted only when it carries a response whose status
            // passes checkStatus. With no response the exception is rethrown, and a status other
            // than 200 becomes HttpStatusException.
            IHttpResponseClient response = ex.getResponse();
            if (null == response)
            {
                throw ex;
            }
            checkStatus(response);
        }
    }

    /**
     * Download a file from the specified URL and save it into the supplied file.
     * 
     * @param url
     *            the URL of the resource.
     * @param cookies
     *            cookies used for downloading.
     * @param file
     *            the file object, where data is downloaded; it must not exist yet.
     * @param sizeExp
     *            an expected size of data in destination file.
     * @param listener
     *            a listener for tracking the transfer progress.
     * @throws IOException
     *             if the file already exists or on network error.
     */
    public final void downloadFile(final URL url, Collection<Cookie> cookies, final File file, long sizeExp,
                                   IListenerTransfer listener) throws IOException, ProtocolCodecException
    {
        if (httpDebug)
        {
            logger.traceInfo(LogModule.YIM_HTTP, "Download file: '" + url + "' -> '" + file + '\'');
        }

        // The destination must not exist. A folder and a file give different messages, and both
        // are rejected before any network request is made.
        if (true == file.exists())
        {
            if (false == file.isFile())
            {
                throw new IOException("Path points to a folder: " + file);
            }
            // A local file with the same name is already on disk.
            throw new IOException("The file already exists: " + file);
        }

        // The request built by newGetFile writes the body into the file; sizeExp and the listener
        // are passed on to the builder.
        executeRequest(HttpRequestBuilder.newGetFile(url, cookies, file, sizeExp, listener));
    }

    ///////////////////////
    // Protected implementations

    protected final IHttpResponseClient executeRequest(HttpRequestBuilder requestBuilder) throws IOException,
            ProtocolCodecException
    {
        if (httpDebug)
        {
            logger.traceInfo(LogModule.YIM_HTTP, "-> HTTP Request:\n" + requestBuilder);
        }

        IHttpRequestClient request = requestBuilder.getRequest();
        // The redirect limit is parsed from the settings on every call rather than cached.
        request.setTimeOut(readTimeout);
        request.setRedirectionCount(config.parseInt("EIMYimHttpCountRedirect"));

        IHttpResponseClient response = sendRequest(requestBuilder);
        // A null response from sendRequest breaks the subclass contract and becomes
        // IllegalStateException.
        if (null == response)
        {
            throw new IllegalStateException("No response of request:\n" + requestBuilder);
        }

        // The status is checked before logging, so a failing response throws before its body is
        // traced.
        checkStatus(response);

        if (httpDebug)
        {
            String responeMessage = "<- HTTP Response:\n" + response;
            // Only in-memory bodies are dumped; other content appears only through the response's
            // own string form.
            if (response.getContentIn() instanceof IHttpContentInSimple)
            {
                byte[] data = ((IHttpContentInSimple) response.getContentIn()).getAsBytes();
                
                String type = response.getHeader("Content-Type");
                // The body is shown as text only for a text Content-Type, decoded with its charset
                // parameter. An unsupported charset is logged, and the hex dump of the first 1024
                // bytes is still appended.
                MimeType mime = MimeType.parse(type, null);
                String utf = null;
                if (null != mime && true == mime.isText())
                {
                    try
                    {
                        utf = new String(data, mime.getParameterCharset());
                    } catch (UnsupportedEncodingException ex)
                    {
                        logger.traceWarnError(LogModule.YIM_HTTP, ex);
                    }
                }
                if (null != utf)
                {
                    responeMessage += "\nResponse string:\n" + utf;
                }
                responeMessage += DbgEx.toString("\nResponse data:", data, 0,  1024, 0, true);
            }
            logger.traceInfo(LogModule.YIM_HTTP, responeMessage);
        }

        return response;
    }

    /**
     * Any status other than 200 raises HttpStatusException, except on HEAD requests, which pass
     * with any status. Both executeRequest and downloadResumable use this check.
     */
    private void checkStatus(IHttpResponseClient response) throws IOException
    {
        if (response.getStatusCode() != 200
                && false == response.getRequest().getMethod().equals("HEAD"))
        {
            throw new HttpStatusException(response);
        }
    }

    /**
     * Send HTTP request and return HTTP response.
     * 
     * @return a received HTTP response.
     */
    protected abstract IHttpResponseClient sendRequest(HttpRequestBuilder requestBuilder) throws IOException,
            ProtocolCodecException;
}
