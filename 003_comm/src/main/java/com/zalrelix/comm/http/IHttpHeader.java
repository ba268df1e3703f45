/*
 * Gathers the string constants that the HTTP code shares: request method tokens, keys for the
 * current request, the current response and the proxy-connect state, standard header field names,
 * common header values and a default user-agent string. It declares no methods. IHttpMessage
 * extends it, so every message type inherits all of these constants as bare names.
 */
package com.zalrelix.comm.http;

public interface IHttpHeader
{
    /*-[ HTTP methods ]------------------------------------------------

     All HTTP methods.

     ---------------------------------------------------------------*/
    public static final String METHOD_GET     = "GET";
    /**
     * Method tokens are plain upper-case strings. FactoryHttp.createRequest passes its strMethod
     * argument to HttpRequest.setMethod as given, so callers can pass these constants there.
     */
    public static final String METHOD_POST    = "POST";
    public static final String METHOD_HEAD    = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_PUT     = "PUT";
    public static final String METHOD_DELETE  = "DELETE";
    public static final String METHOD_TRACE   = "TRACE";
    public static final String METHOD_CONNECT = "CONNECT";

    /*-[ Current HTTP request ]---------------------------------------

     ---------------------------------------------------------------*/
    public static final String CURRENT_REQUEST = "CURRENT_REQUEST";

    /*-[ Proxy server connection initiation trigger ]-----------------

     ---------------------------------------------------------------*/
    public static final String PROXY_CONNECT_IN_PROGRESS = "PROXY_CONNECT_IN_PROGRESS";

    /*-[ Current HTTP response ]--------------------------------------

     ---------------------------------------------------------------*/
    public static final String CURRENT_RESPONSE = "PrefNotPers" + "CURRENT_RESPONSE";

    /*=[ HTTP standard ]===========================*/
    public static final String KEY_USER_AGENT       = "User-Agent";
    public static final String KEY_HOST             = "Host";

    /*-[ request headers ]--------------------------*/
    public static final String KEY_ACCEPT           = "Accept";
    /**
     * Content-negotiation headers that only a client sends in a request.
     */
    public static final String KEY_ACCEPT_CHARSET   = "Accept-Charset";
    public static final String KEY_ACCEPT_ENCODING  = "Accept-Encoding";
    public static final String KEY_ACCEPT_LANGUAGE  = "Accept-Language";

    /*-[ response headers ]-------------------------*/
    public static final String KEY_ACCEPT_RANGES    = "Accept-Ranges";
    /**
     * Accept-Ranges shares the "Accept" prefix with the request keys above, but a server sends it
     * in a response.
     */
    public static final String KEY_AGE              = "Age";
    public static final String KEY_ALLOW            = "Allow";

    /*-[ Generic headers ]--------------------------*/
    public static final String KEY_CONNECTION       = "Connection";
    /**
     * Headers that may appear in either a request or a response.
     */
    public static final String KEY_CONTENT_LANGUAGE = "Content-Language";
    public static final String KEY_CONTENT_LOCATION = "Content-Location";
    public static final String KEY_CONTENT_MD5      = "Content-MD5";
    public static final String KEY_CONTENT_RANGE    = "Content-Range";
    public static final String KEY_CONTENT_ENCODING = "Content-Encoding";
    public static final String KEY_CONTENT_TYPE     = "Content-Type";
    public static final String KEY_KEEP_ALIVE       = "Keep-Alive";
    /**
     * Content-Transfer-Encoding is a MIME body-part header. It is separate from
     * KEY_TRANSFER_ENCODING, which carries VAL_CHUNKED for chunked bodies.
     */
    public static final String KEY_CONTENT_TRANSFER_ENC    = "Content-Transfer-Encoding";
    // E.g. of usage "form-data; name=\"%s\"; filename=\"%s\""
    public static final String KEY_CONTENT_DISPOSITION      = "Content-Disposition";

    public static final String KEY_DATE             = "Date";
    public static final String KEY_EXPECT           = "Expect";
    public static final String KEY_EXPIRES          = "Expires";
    public static final String KEY_FROM             = "From";
    public static final String KEY_LAST_MODIFIED    = "Last-Modified";
    public static final String KEY_LOCATION         = "Location";
    public static final String KEY_PRAGMA           = "Pragma";
    /**
     * Proxy-Authenticate is grouped here, while its request counterpart, Proxy-Authorization, sits
     * in the authorization group below.
     */
    public static final String KEY_PROXY_AUTHENTICATE     = "Proxy-Authenticate";

    public static final String KEY_CONTENT_LENGTH   = "Content-Length";
    /**
     * The constant is named CONTENT_REFERER, but its value is the standard "Referer" request
     * header, spelled with a single r as HTTP defines it.
     */
    public static final String KEY_CONTENT_REFERER  = "Referer";
    public static final String KEY_RETRY_AFTER      = "Retry-After";
    public static final String KEY_SERVER           = "Server";
    public static final String KEY_SET_COOKIE       = "Set-Cookie";
    public static final String KEY_CACHE_CONTROL    = "Cache-Control";
    public static final String KEY_COOKIE           = "Cookie";

    /*-[ Authorization and security headers ]-------*/
    public static final String KEY_PROXY_AUTHORIZATION    = "Proxy-Authorization";
    /**
     * Proxy-Connection is a non-standard header. It takes the same keep-alive and close values as
     * Connection.
     */
    public static final String KEY_PROXY_CONNECTION    = "Proxy-Connection";

    /**
     * Authorization carries the client's credentials in reply to a WWW-Authenticate challenge.
     */
    public static final String KEY_AUTHORIZATION    = "Authorization";
    /*-[ CHUNKED downloading headers ]--------------*/
    public static final String KEY_TRANSFER_ENCODING = "Transfer-Encoding";

    /*-[ WWW authentication ]------------*/
    public static final String KEY_WWW_AUTHENTICATE = "WWW-Authenticate";
    /*=[ HTTP constants ]==========================*/
    public static final String VAL_CONNECTION_KEEP_ALIVE = "keep-alive";
    /**
     * These are the two Connection values defined here: keep-alive reuses the socket, and close
     * ends it after the response.
     */
    public static final String VAL_CONNECTION_CLOSE      = "close";
    public static final String VAL_CACHE_NO_CACHE        = "no-cache";
    /**
     * This is the Transfer-Encoding value for a body sent as length-prefixed chunks instead of
     * with a Content-Length.
     */
    public static final String VAL_CHUNKED               = "chunked";
    /**
     * This form content type matches the output of HttpListParam.constructQuery(true): UTF-8
     * URL-encoded name=value pairs joined by '&'.
     */
    public static final String VAL_CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";

    /*=[ Miscellaneous ]===========================*/
    public static final String USER_AGENT_DEF       = "Mozilla/4.0 (compatible; MSIE 5.5)";
}
