/*
 * Sends outgoing packets as XML in an HTTP POST and turns each response body into inbound packets.
 * createRequest and handleResponse override hooks of AbstractHttpConnection. The base class is
 * told to use the XML protocol, and every decoded packet goes back to it through dispatchPacket.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.InboundPacket;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * HTTP transport of protocol version 9: packets travel as XML, and one response body holds a list
 * of inbound packets.
 */
final class HttpV9Connection extends AbstractHttpConnection
{
    HttpV9Connection(ClientSettings config, IPropertiesConnection connection, ProtocolSession packetCodec,
                     PictureCallback handler)
    {
        // PROTO_XML selects the XML wire format that readPackets in handleResponse expects.
        super(config, connection, packetCodec, handler, ProtocolSession.PROTO_XML);
    }

    @Override
    protected IHttpRequestClient createRequest(byte[] data, ActionPacket packet)
    {
        // The post URL comes from the settings under the key "EIMYimUrlHttpBin", so it can be
        // changed without code changes.
        IHttpRequestClient request = createPost(this.settings.parseUrl("EIMYimUrlHttpBin"), data);
        request.setHeader("Content-Type", "text/xml; charset=utf-8");
        return request;
    }

    /**
     * A failing body is reported once; the packets decoded before the failure are dispatched.
     */
    @Override
    protected void handleResponse(byte[] data) throws IOException
    {
        // An array length is never negative, so this catches only an empty body, which returns
        // before the codec is called.
        if (data.length <= 0)
        {
            if (debugHttp) LOG.traceInfo(LogModule.YIM_HTTP, "No packets in response");
            return;
        }
        try
        {
            // The whole body is decoded into a list before any packet is dispatched. The catch
            // covers both the read and the loop, so a TransportException ends the loop and skips
            // the packets still in the list.
            List<InboundPacket> packets = this.codec.readPackets(new ByteArrayInputStream(data));
            if (debugHttp) LOG.traceInfo(LogModule.YIM_HTTP, "Packets in response: " + packets.size());
            for (InboundPacket packet : packets)
            {
                dispatchPacket(packet);
            }
        } catch (TransportException e)
        {
            handleError(e);
        }
    }
}
