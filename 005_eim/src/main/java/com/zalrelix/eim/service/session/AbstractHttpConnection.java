package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP transport base. Every packet goes out as one HTTP request, and the packets that the server
 * has for the client come back in the response body, which the subclass decodes.
 */
abstract class AbstractHttpConnection extends AbstractSession
{
    protected static final boolean debugHttp = LOG.canLogInfo(LogModule.YIM_HTTP);

    private final int protocolType;
    private IHttpClient client = null;

    /**
     * @param protocolType the codec type, binary or XML, that the packets use on this transport
     */
    AbstractHttpConnection(ClientSettings config, IPropertiesConnection connection, ProtocolSession packetCodec,
                           PictureCallback handler, int protocolType)
    {
        super(config, connection, packetCodec, handler);
        this.protocolType = protocolType;
    }

    /**
     * HTTP has no standing connection: connecting selects the codec and creates the client.
     */
    @Override
    void doConnect() throws EIMExceptionNet
    {
        if (this.codec.getProtocolType() != protocolType)
        {
            this.codec.setProtocolType(protocolType);
        }
        this.client = FactoryHttp.createClient(this.connection);
        if (DEBUG_CONN) LOG.traceInfo(LogModule.YIM_CONN, "HTTP session is ready: " + this);
    }

    @Override
    void sendBytes(byte[] data, ActionPacket packet) throws IOException
    {
        final IHttpClient httpClient = this.client;
        if (null == httpClient)
        {
            throw new IOException("HTTP session is closed: " + this);
        }
        final IHttpRequestClient request = createRequest(data, packet);
        final IHttpResponseClient response;
        try
        {
            response = httpClient.execute(request);
        } catch (ProtocolCodecException e)
        {
            throw new IOException("Invalid HTTP response on " + request.getUrl(), e);
        }
        handleResponse(readBytes(response));
    }

    @Override
    void doDisconnect()
    {
        final IHttpClient httpClient = this.client;
        this.client = null;
        if (null != httpClient)
        {
            httpClient.closeConnection();
        }
    }

    @Override
    boolean isConnected()
    {
        return null != this.client;
    }

    protected final Collection<Cookie> getSessionCookies()
    {
        return getCookies();
    }

    /**
     * A POST of data to url with the configured referer, no caching and the session's cookies (a
     * Cookie header only when some are stored); the transport adds its own headers.
     */
    protected final IHttpRequestClient createPost(URL url, byte[] data)
    {
        IHttpRequestClient request = FactoryHttp.createRequest("POST", url);
        String referer = this.settings.parseChar("EIMYimHttpReferer");
        if (null != referer && referer.length() > 0)
        {
            request.setHeader("Referer", referer);
        }
        request.setHeader("Pragma", "no-cache");

        Collection cookies = getSessionCookies();
        if (null != cookies && cookies.size() > 0)
        {
            request.setCookies(cookies);
        }
        request.setContentOut(new HttpContentOutSimple(data));
        return request;
    }

    /**
     * Builds the request that carries the encoded packet.
     */
    protected abstract IHttpRequestClient createRequest(byte[] data, ActionPacket packet);

    /**
     * Decodes and dispatches the packets of a response body, which may be empty.
     */
    protected abstract void handleResponse(byte[] data) throws IOException;

    /**
     * Connection properties for the host and port of the URL, through the given proxy. A URL
     * without a port uses the default port of its protocol.
     */
    static final IPropertiesConnection createConnection(URL url, ProxyEx proxy)
    {
        final int port = (-1 == url.getPort()) ? url.getDefaultPort() : url.getPort();
        return new PropertiesConnection(url.getHost(), port, proxy);
    }

    /**
     * The body of a successful response as UTF-8 text.
     */
    static final String readBody(IHttpResponseClient response) throws IOException
    {
        return AbstractHttpTransport.toUtf8String(readBytes(response));
    }

    private static final byte[] readBytes(IHttpResponseClient response) throws IOException
    {
        if (200 != response.getStatusCode())
        {
            throw new HttpStatusException(response);
        }
        final IHttpContentIn content = response.getContentIn();
        if (null == content)
        {
            return new byte[0];
        }
        if (false == (content instanceof IHttpContentInSimple))
        {
            throw new IOException("Unexpected response content " + content + " of " + response.getUrl());
        }
        return ((IHttpContentInSimple) content).getAsBytes();
    }
}
