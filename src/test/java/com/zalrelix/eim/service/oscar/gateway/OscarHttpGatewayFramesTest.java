/*
 * Checks OscarHttpGateway.handleResponse, which splits an HTTP gateway reply body into
 * length-prefixed frames. The frames update the gateway's state or closed flag, or hand FLAP data
 * to a consumer. The replies are dynamic proxies that answer only the methods the parser is
 * expected to call. The test also covers a non-200 status, a cut frame, and the advancing sequence
 * number in the post URL.
 */
package com.zalrelix.eim.service.oscar.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.IHttpContentInSimple;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Frames of an HTTP gateway reply: login result, FLAP data and close.
 */
public class OscarHttpGatewayFramesTest {

    /**
     * Any method other than the named ones throws, so an unexpected call on the reply shows up as
     * a failure.
     */
    private static IHttpResponseClient response(final int status, final byte[] body) {
        final IHttpContentInSimple content = (IHttpContentInSimple) Proxy.newProxyInstance(
            IHttpContentInSimple.class.getClassLoader(), new Class<?>[] {IHttpContentInSimple.class},
            (proxy, method, args) -> {
                if ("getAsBytes".equals(method.getName())) return body;
                throw new UnsupportedOperationException(method.getName());
            });
        return (IHttpResponseClient) Proxy.newProxyInstance(
            IHttpResponseClient.class.getClassLoader(), new Class<?>[] {IHttpResponseClient.class},
            (proxy, method, args) -> {
                if ("getStatusCode".equals(method.getName())) return status;
                if ("getContentIn".equals(method.getName())) return content;
                if ("toString".equals(method.getName())) return "response " + status;
                throw new UnsupportedOperationException(method.getName());
            });
    }

    /**
     * Writes a 2-byte length equal to 12 + payload, then a 12-byte header with the type in its
     * fourth byte, then the payload. A 1-byte payload thus gives length 13.
     */
    private static void frame(final ByteArrayOutputStream out, final int type, final byte[] payload) {
        final int length = 12 + payload.length;
        out.write(length >> 8);
        out.write(length);
        out.write(new byte[] {0x04, 0x43, 0, (byte) type, 0, 0, 0, 0, 0, 0, 0, 1}, 0, 12);
        out.write(payload, 0, payload.length);
    }

    @Test
    public void replyFramesSetStateAndHandOnData() throws Exception {
        final HttpGateway gateway = new HttpGateway(null, null, "gw.example", "sid", 1, 1);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        frame(body, OscarHttpGateway.TYPE_LOGIN_REPLY, new byte[] {0});
        frame(body, OscarHttpGateway.TYPE_DATA, new byte[] {0x2a, 2, 0, 1, 0, 0});
        // A frame of unknown type 9 lies between the data frames and must be skipped without
        // stopping the parse.
        frame(body, 9, new byte[] {1, 2});
        frame(body, OscarHttpGateway.TYPE_DATA, new byte[] {7});

        final List<byte[]> data = new ArrayList<byte[]>();
        OscarHttpGateway.handleResponse(gateway, response(200, body.toByteArray()), true, data::add);
        // The login reply payload {0} leaves the gateway in state 1.
        assertEquals(1, gateway.getState());
        assertFalse(gateway.isClosed());
        // Only the two data frames reach the consumer, in body order.
        assertEquals(2, data.size());
        assertArrayEquals(new byte[] {0x2a, 2, 0, 1, 0, 0}, data.get(0));
        assertArrayEquals(new byte[] {7}, data.get(1));

        final ByteArrayOutputStream closed = new ByteArrayOutputStream();
        frame(closed, OscarHttpGateway.TYPE_CLOSED, new byte[0]);
        // The consumer may be null here because this body has no data frames.
        OscarHttpGateway.handleResponse(gateway, response(200, closed.toByteArray()), true, null);
        assertTrue(gateway.isClosed());
        // Each getPostUrl call returns the current sequence number and advances it, so the calls
        // give seq 1 and then seq 2.
        assertEquals("http://gw.example/data?sid=sid&seq=1", gateway.getPostUrl());
        assertEquals("http://gw.example/data?sid=sid&seq=2", gateway.getPostUrl());
    }

    @Test
    public void badStatusAndCutFramesAreErrors() {
        final HttpGateway gateway = new HttpGateway(null, null, "gw.example", "sid", 1, 1);
        try {
            // A status of 500 must raise HttpGatewayException even with an empty body.
            OscarHttpGateway.handleResponse(gateway, response(500, new byte[0]), false, null);
            throw new AssertionError("status 500 accepted");
        } catch (HttpGatewayException expected) {
            // only 200 is a valid reply
        }
        final ByteArrayOutputStream cut = new ByteArrayOutputStream();
        frame(cut, OscarHttpGateway.TYPE_DATA, new byte[] {1, 2, 3});
        final byte[] bytes = cut.toByteArray();
        try {
            // Dropping the last byte leaves fewer bytes than the frame's declared length, which
            // must raise HttpGatewayException.
            OscarHttpGateway.handleResponse(gateway, response(200, java.util.Arrays.copyOf(bytes, bytes.length - 1)), true, null);
            throw new AssertionError("cut frame accepted");
        } catch (HttpGatewayException expected) {
            // a reply without one whole frame carries nothing
        }
    }
}
