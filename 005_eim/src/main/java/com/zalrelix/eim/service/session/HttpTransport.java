package com.zalrelix.eim.service.session;

import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.io.IOException;

/**
 * Runs each request on a client of the communication library that connects directly, or through
 * the proxy, to the host of the request URL.
 */
final class HttpTransport extends AbstractHttpTransport {

    HttpTransport(ClientSettings settings, ProxyEx proxy, ProtocolSession packetCodec) {
        super(settings, proxy, packetCodec);
    }

    @Override
    protected IHttpResponseClient sendRequest(HttpRequestBuilder requestBuilder) throws IOException, ProtocolCodecException {
        final IHttpRequestClient request = requestBuilder.getRequest();
        final IHttpClient client = FactoryHttp.createClient(AbstractHttpConnection.createConnection(request.getUrl(), proxy));
        try {
            return client.execute(request);
        } finally {
            client.closeConnection();
        }
    }
}
