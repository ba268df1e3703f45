/*
 * Stands in for the FLAP layer in the OSCAR tests. Commands sent through flaps are serialized into
 * written. receive() builds channel-2 FLAPs from SNAC bytes and hands them straight to the packet
 * listeners on the caller's thread. Event listeners, packet factories, shutdown and processNext do
 * nothing, so packets arrive only through receive().
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.flap.proxy.FlapEventListener;
import com.zalrelix.eim.service.flap.proxy.FlapPacket;
import com.zalrelix.eim.service.flap.proxy.FlapPacketEvent;
import com.zalrelix.eim.service.flap.proxy.FlapPacketFactory;
import com.zalrelix.eim.service.flap.proxy.FlapPacketListener;
import com.zalrelix.eim.service.flap.proxy.FlapProcessor;
import com.zalrelix.eim.service.flap.proxy.IncomingFlap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A FLAP processor for the OSCAR tests: it keeps what the services write and hands SNACs the test
 * receives to the registered packet listeners.
 */
public class OscarFakeFlaps {

    /**
     * One byte array per sent command, in sending order, which the tests read as a SNAC header
     * followed by its data.
     */
    public final List<byte[]> written = new ArrayList<byte[]>();
    private final List<FlapPacketListener> listeners = new ArrayList<FlapPacketListener>();

    public final FlapProcessor flaps = new FlapProcessor() {
        public void addPacketListener(final FlapPacketListener listener) {
            listeners.add(listener);
        }

        public void removePacketListener(final FlapPacketListener listener) {
            listeners.remove(listener);
        }

        public void addEventListener(final FlapEventListener listener) {
        }

        public void removeEventListener(final FlapEventListener listener) {
        }

        public void setPacketFactory(final FlapPacketFactory factory) {
        }

        public void sendCommand(final FlapPacket command) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                command.writeTo(out);
            } catch (IOException e) {
                // A write failure fails the test at the send that caused it.
                throw new AssertionError(e);
            }
            written.add(out.toByteArray());
        }

        public void shutdown() {
        }

        public boolean processNext() {
            return false;
        }
    };

    /** Receives a SNAC of the family and subtype, with the request id, on channel 2. */
    public void receive(final int family, final int subtype, final long reqid, final byte[] data) throws IOException {
        final ByteArrayOutputStream snac = new ByteArrayOutputStream();
        // Builds the 10-byte SNAC header: family and subtype as shorts (only their low bytes
        // kept), two zero flag bytes, then the request id big-endian. For example, reqid
        // 0x01020304 gives bytes 1, 2, 3, 4 at offsets 6 to 9.
        snac.write(new byte[] {0, (byte) family, 0, (byte) subtype, 0, 0, (byte) (reqid >> 24), (byte) (reqid >> 16), (byte) (reqid >> 8), (byte) reqid});
        snac.write(data);
        receive(snac.toByteArray());
    }

    /** Receives the raw SNAC bytes on channel 2. */
    public void receive(final byte[] snac) throws IOException {
        final IncomingFlap flap = new IncomingFlap(1, new FlapPacket(FlapPacket.CHANNEL_2) {
            @Override
            public void writeTo(final OutputStream stream) throws IOException {
                // The packet's bytes are exactly the given SNAC.
                stream.write(snac);
            }
        });
        final FlapPacketEvent event = new FlapPacketEvent(flaps, flap, null) {
        };
        // Iterates over a copy, so a listener can add or remove listeners while handling the
        // packet without disturbing this loop.
        for (final FlapPacketListener listener : new ArrayList<FlapPacketListener>(listeners)) {
            listener.onPacket(event);
        }
    }
}
