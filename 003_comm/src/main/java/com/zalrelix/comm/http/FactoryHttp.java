package com.zalrelix.comm.http;

import com.zalrelix.comm.ConnectionManager;
import com.zalrelix.comm.SslSettings;
import com.zalrelix.comm.TcpServerFactory;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.filter.codec.CodecProtocol;
import com.zalrelix.comm.filter.httpcodec.HttpRequestDecoder;
import com.zalrelix.comm.filter.httpcodec.HttpResponseEncoder;
import com.zalrelix.comm.util.CommLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static factory for HTTP clients, request builders and the HTTP server, with no instances. The
 * client type that createClient(pc) uses is read and fixed once, when the class loads.
 */
public final class FactoryHttp
{
    /*-[ Public static constants ]------------------------------------

     1. NIO implementation.
     2. Java implementation using URLConnection.
     3. Native implementation using blocking Socket.
     4. Native implementation using blocking Socket (with reusable socket).
     5. New NIO implementation.

     ---------------------------------------------------------------*/
    public static final int TYPE_NIO            = 1;
    public static final int TYPE_URL_CONN       = 2;
    public static final int TYPE_BLOCK_SOCKET   = 3;
    public static final int TYPE_BLOCK_SOCKET_REUSE   = 4;
    public static final int TYPE_NIO_2          = 5;

    /*-[ Private static constants ]-----------------------------------

     Built-in default client type.

     ---------------------------------------------------------------*/
    private static final int DEFAULT_CLIENT_TYPE = TYPE_NIO_2;

    /*-[ Private static variables ]-----------------------------------

     Default client type.

     ---------------------------------------------------------------*/
    private static final int defaultClientType;

    /*-[ Class initialization ]---------------------------------------

     Initializes static class variables.

     ---------------------------------------------------------------*/
    static
    {
        // Set the default HTTP client type.
        int t = CommLogger.getLogger().getTag("TypeHttpClientDef",
                                          TYPE_NIO_2);

        // Validate the tag.
        switch(t)
        {
        // These values are what the TypeHttpClientDef tag selects, so renumbering the type
        // constants changes what existing tag settings mean. Only the five known values are kept.
        case TYPE_BLOCK_SOCKET:
        case TYPE_BLOCK_SOCKET_REUSE:
        case TYPE_NIO:
        case TYPE_NIO_2:
        case TYPE_URL_CONN:

            // Issue warning only if it was altered.
            if(t != TYPE_NIO_2)
            {
                // Any valid type other than TYPE_NIO_2 is logged, so an override shows up in the
                // trace.
                CommLogger.getLogger().traceWarn(
                    "HTTPCln",
                    "Default HTTP client type is overridden: " + t);
            }

            break;

        default:

            CommLogger.getLogger().traceWarn(
                "HTTPCln",
                "Invalid HTTP client type: " + t);

            // An unknown value, e.g. 0 or 7, is logged and replaced by TYPE_NIO_2. Because of
            // this, createClient(pc) never reaches the IllegalArgumentException branch.
            t = TYPE_NIO_2;
            break;
        }

        // Set the default client type.
        defaultClientType = t;
    }

    /*-[ Private default class constructor ]--------------------------

     Prevents instantiation.

     ---------------------------------------------------------------*/
    private FactoryHttp()
    {
    }

    /*-[ Public static final method ]---------------------------------

     Service http url.

     Input parameters:

     pc     -  Connection properties.
     strUri -  Service URI.

     Returns:

     URL

     Notes:

     None.

     ---------------------------------------------------------------*/
    public static final URL createUrl(IPropertiesConnection pc, String strUri)
    throws MalformedURLException, NullPointerException
    {
        if(null == pc) {
            throw new NullPointerException("pc");
        }
        // A null or empty URI becomes "/", so the URL always has a path.
        if(null == strUri || 0 == strUri.length()) {
            strUri = "/";       // Default url.
        }
        String protocol;
        // Secure connection properties select https, and all others select http.
        if(pc instanceof IPropertiesConnectionSecure) {
            protocol = "https";
        }
        else {
            protocol = "http";
        }
        int port = pc.getPort();
        if(port < 0) {
            port = -1;  // Default port.
        }
        return new URL(protocol, pc.getHostName(), port, strUri);
    }

    /*-[ Public static final method ]---------------------------------

     Service http url.

     Input parameters:

     pc -  Connection properties.

     Returns:

     URL

     Notes:

     None.

     ---------------------------------------------------------------*/
    public static final URL createUrl(IPropertiesConnection pc) throws
    NullPointerException {
        // The checked MalformedURLException is wrapped so callers of this overload need not
        // declare it.
        try {
            return createUrl(pc, null);
        }
        catch(MalformedURLException ex) {
            // This exception can never occur in this context.
            throw new IllegalArgumentException(ex);
        }
    }

    /*-[ Public static final method ]---------------------------------

     Create http client.

     Input parameters:

     pcDestination - Destination connection parameters.

     Returns:

     IHttpClient

     Notes:

     None.

     ---------------------------------------------------------------*/
    public static final IHttpClient createClient(
        IPropertiesConnection pcDestination) throws NullPointerException {
        // Uses the type validated at class load.
        return createClient(pcDestination, defaultClientType);
    }

    /*-[ Static final method ]----------------------------------------

     Create http client.

     Input parameters:

     pcDestination - Destination connection parameters.
     type          - Type of the client.

     Returns:

     IHttpClient

     Notes:

     None.

     ---------------------------------------------------------------*/
    static final IHttpClient createClient(
        IPropertiesConnection pcDestination, int type) throws
    NullPointerException {
        IHttpClient httpClient;
        // This overload is package-private, so only this package can pick a type. An unknown type
        // throws IllegalArgumentException.
        switch(type)
        {
        // Java implementation using URLConnection.
        case TYPE_URL_CONN:
            httpClient = new HttpUrlConnectionClient(pcDestination);
            break;

        // NIO implementation.
        case TYPE_NIO:
            httpClient = new HttpClientConnection(pcDestination);
            break;

        // Native implementation using blocking Socket.
        case TYPE_BLOCK_SOCKET:
        // Both blocking types share one class. The reuse flag is true only for
        // TYPE_BLOCK_SOCKET_REUSE.
        case TYPE_BLOCK_SOCKET_REUSE:
            httpClient = new HttpBlockingSocketClient(pcDestination,
                                                      type == TYPE_BLOCK_SOCKET_REUSE);
            break;

        // New NIO implementation.
        case TYPE_NIO_2:
            httpClient = new HttpClient(pcDestination);
            break;

        // Unknown.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return httpClient;
    }

    /*-[ Public static final method ]---------------------------------

     Create http request builder.

     Input parameters:

     strMethod -  http method ("GET"/"POST")
     urlService - Service URI.

     Returns:

     IHttpRequestClient

     Notes:

     None.

     ---------------------------------------------------------------*/
    public static final IHttpRequestClient createRequest(String strMethod,
        URL urlService) throws NullPointerException {
        // Analyze the service URI.
        HttpRequest httpRequest = new HttpRequest(urlService);
        // Keep copy of the method string.
        httpRequest.setMethod(strMethod);
        return httpRequest;
    }

    /*-[ Public static final method ]---------------------------------

     Creates a new HTTP server.

     Input parameters:

     sslSettings - SSL settings.
     hcListener  - The HTTP client listener.

     Returns:

     ConnectionManager

     Notes:

     None.

     ---------------------------------------------------------------*/
    public static final ConnectionManager createHttpServer(
        SslSettings sslSettings, HttpClientListener hcListener)
    {
        // Create the HTTP server handler.
        HttpServerHandler httpServerHandler = new HttpServerHandler(hcListener);
        // Create new HTTP server connection manager.
        ConnectionManager connectionManager = TcpServerFactory.create(
            sslSettings, httpServerHandler);
        // Add the codec specific to HTTP.
        connectionManager.getConfig().addFilter("Http.Codec.Proto",
                new CodecProtocol(
                new HttpResponseEncoder(),
                new HttpRequestDecoder()));
        // Return the server connection manager.
        return connectionManager;
    }

}
