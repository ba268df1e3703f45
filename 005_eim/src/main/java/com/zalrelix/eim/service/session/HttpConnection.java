/*
 * Sends each encoded packet as an HTTP POST to a binary endpoint and decodes the packets that come
 * back in the response body. doConnect resolves the URL from settings. When the settings host
 * differs from the connection properties, it takes the host and port from the properties, then
 * lets the parent class finish connecting. createRequest and handleResponse override hooks of
 * AbstractHttpConnection. handleResponse reads a packet count from the first byte, skips a
 * four-byte header and hands each decoded packet to dispatchPacket.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.InboundPacket;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.ProtocolSession;
import com.zalrelix.eim.service.packet.UnknownActionException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

final class HttpConnection extends AbstractHttpConnection
{
    /**
     * Set by doConnect and read by createRequest; it is null before the first connect.
     */
    private URL url = null;

    HttpConnection(ClientSettings config, IPropertiesConnection connection, ProtocolSession packetCodec,
                   PictureCallback handler)
    {
        super(config, connection, packetCodec, handler, 1);
    }

    @Override
    void doConnect() throws EIMExceptionNet
    {
        URL connectUrl = this.settings.parseUrl("EIMYimUrlHttpBin");
        // For example, if the setting names host a on its default port and the connection names
        // host b on port 8080, the URL becomes host b, port 8080, keeping the protocol and file
        // part of the setting.
        if (false == connectUrl.getHost().equals(this.connection.getHostName()))
        {
            LOG.traceWarn(LogModule.YIM_CONN, "HTTP Connection URL '" + connectUrl + "' \n\r"
                    + "differs from properties connection:\n" + this.connection);
            try
            {
                connectUrl = new URL(connectUrl.getProtocol(), this.connection.getHostName(), this.connection.getPort(),
                        connectUrl.getFile());
            } catch (MalformedURLException e)
            {
                throw new IllegalStateException(e);
            }
        }
        this.url = connectUrl;

        super.doConnect();
    }

    @Override
    protected IHttpRequestClient createRequest(byte[] data, ActionPacket packet)
    {
        IHttpRequestClient request = createPost(url, data);
        request.setHeader("Accept", "application/octet-stream");
        request.setHeader("User-Agent", "Mozilla/4.01 [en] (Win95; I)");

        return request;
    }

    @Override
    protected void handleResponse(byte[] data) throws IOException
    {
        // A body shorter than the four-byte header holds no packets; a non-empty one is logged as
        // a warning and ignored.
        if (data.length < 4)
        {
            if (data.length > 0)
            {
                LOG.traceWarn(LogModule.YIM_HTTP,
                        DbgEx.toString("Too small response data ", data, true));
            }
            // No response packets are returned.
            return;
        }

        // The first byte holds the number of packets, the packets start at offset 4.
        int countPacket = data[0] & 0xFF;
        // data[0] is read as an unsigned value from 0 to 255, and zero means there are no packets
        // here.
        if (countPacket <= 0)
        {
            if (debugHttp) LOG.traceInfo(LogModule.YIM_HTTP, "No packets in response");
            return;
        }

        if (debugHttp) LOG.traceInfo(LogModule.YIM_HTTP, "Expected packets in response: " + countPacket);

        // The stream starts after the header; for a 10-byte body it covers bytes 4 to 9.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data, 4, data.length - 4);
        if (DEBUG_RAW)
        {
            LOG.traceInfo(LogModule.YIM_RAW, DbgEx.toString("Receive raw data: ", data, 4, data.length - 4, 0, true));
        }
        int countDecoded = 0;
        // After a handled error, decoding resumes from the stream's current position. The outer
        // loop returns only when the inner loop drains the stream or an EOFException ends it.
        while (true)
        {
            try
            {
                while (inputStream.available() > 0)
                {
                    InboundPacket packet = this.codec.readPacket(inputStream);
                    countDecoded++;
                    dispatchPacket(packet);
                }
            } catch (EOFException e)
            {
                // End of the packet data.
            } catch (IOException e)
            {
                handleError(e);
                continue;
            } catch (UnknownActionException e)
            {
                // An unknown action still counts as a decoded packet, unlike I/O and transport
                // errors.
                countDecoded++;
                handleError(e);
                continue;
            } catch (TransportException e)
            {
                handleError(e);
                continue;
            }
            // Both checks run only with HTTP tracing on; for example, a count byte of 3 with two
            // packets decoded gives a warning.
            if (debugHttp)
            {
                int available = inputStream.available();
                if (inputStream.available() > 0)
                {
                    LOG.traceWarn(LogModule.YIM_HTTP,
                            DbgEx.toString("Not whole response is parsed: ", data, data.length - available, available, 0,
                                    true));
                }
                if (countDecoded != countPacket)
                {
                    LOG.traceWarn(LogModule.YIM_HTTP,
                            DbgEx.toString("Expected packet count " + countPacket + " differs from real " + countDecoded
                                    + ":", data, true));
                }
            }
            return;
        }
    }
}
