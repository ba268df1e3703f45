/*
 * Feeds each received byte buffer to an XmppStreamParser and turns the result into the decoder's
 * answer. That answer is a ParsedPacket holding the count of parsed stanzas, or null when none was
 * parsed. With raw XMPP info logging on, it dumps the incoming bytes before parsing and then
 * restores the buffer position. When the parser throws a PositionException, it dumps the whole
 * input and rethrows, leaving the position where the parser stopped.
 */
package com.zalrelix.eim.service.xmpp.decoder;

import com.zalrelix.comm.IDecoderPacket;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.xmpp.chat.XmppStreamParser;
import com.zalrelix.eim.util.position.PositionException;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

public class PacketDecoder implements IDecoderPacket
{
    private static EIMLogger log = EIMLogger.getInstance();
    /**
     * Read once when the class loads, so a later change of the log level for this module does not
     * switch the raw dumps on or off.
     */
    private static final boolean debugEnabled = log.canLogInfo(LogModule.XMPP_RAW);
    /**
     * Shared by all decoder instances; it numbers each call so that the before and after log lines
     * of one call can be matched, even across threads.
     */
    private static AtomicInteger counter = new AtomicInteger();

    XmppStreamParser parser;


    public PacketDecoder(XmppStreamParser parser)
    {
        this.parser = parser;
    }

    public IPacketIn receiveData(ByteBuffer buffer) throws Exception
    {
        int appcount = counter.incrementAndGet();
        // Start of this call's unread data; both the debug dump and the error dump read from here
        // and must put the position back afterwards.
        int savePos = buffer.position();

        if(debugEnabled) {
            try {
                log.traceInfo(LogModule.XMPP_RAW, "----------" + appcount + "----- Income = " + buffer + "----------------" + Thread.currentThread().getId() + " rem " + buffer.remaining());
                log.traceInfo(LogModule.XMPP_RAW, buffer.getString(Charset.forName("UTF-8").newDecoder()));
            } catch (Throwable e) {

            } finally {
                // Reading the string advances the position, so restoring it hands the parser the
                // same bytes; errors while logging are swallowed so they never stop decoding.
                buffer.position(savePos);
            }
        }

        int count;
        try {
            count = parser.parse(buffer);
        } catch (Exception e) {
            if (e instanceof PositionException) {
                // Keeps the parser's stopping point, rewinds to dump everything this call
                // received, then returns to the stopping point before the exception is rethrown.
                int mark = buffer.position();
                buffer.position(savePos);
                try {
                    log.traceErrWithError(LogModule.XMPP_RAW, "Exception in decode", e);
                    log.traceErr(LogModule.XMPP_RAW, buffer.getString(Charset.forName("UTF-8").newDecoder()));
                } catch (Throwable e1) {

                } finally {
                    buffer.position(mark);
                }
            }
            // Exceptions of other types are rethrown as they are, without a dump.
            throw e;
        }

        if (count > 0) {
            if(debugEnabled) {
                log.traceInfo(LogModule.XMPP_RAW, "----------" + appcount + "---- parsed=" + count + " packets, " + buffer + "----------------" + " rem " + buffer.remaining());
            }
            // The one-byte array is not read in this file; what the packet reports is the count,
            // e.g. parsed=3 gives toString "packets=3".
            return new ParsedPacket(new byte[1], count);
        } else {
            if(debugEnabled) {
                log.traceInfo(LogModule.XMPP_RAW, ("----------" + appcount + "---- Need more dat a" + buffer + "----------------" + " rem " + buffer.remaining()));
            }
            // A count of zero or less yields null, the case logged as needing more data, and the
            // position stays wherever the parser left it.
            return null;
        }
    }


    // Marker packet that only carries how many stanzas were parsed from the buffer
    public class ParsedPacket implements IPacketIn
    {
        private final byte[] data;
        private final int packetCount;

        public ParsedPacket(byte[] data, int packetCount){
            this.data = data;
            this.packetCount = packetCount;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "packets=" + packetCount;
        }
    }
}
