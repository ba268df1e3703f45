package com.zalrelix.eim.service.oscar.protocol.snaccmd.offline;

import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snac.ResponseRequest;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Asks the ICQ server for the messages it kept (meta chunk 0x003c in TLV 1 of a 0x15/0x02 SNAC).
 * Each comes back as a chunk 0x0041, the end as 0x0042, after which they are deleted on the
 * server (chunk 0x003e). Meta chunks are little-endian.
 */
public final class OfflineMessagesRequest extends ResponseRequest {
    public static final int FAMILY = 0x0015;
    public static final int SUBTYPE_REQUEST = 0x0002;
    public static final int SUBTYPE_REPLY = 0x0003;
    public static final int TLV_META = 0x0001;
    public static final int CHUNK_REQUEST = 0x003C;
    public static final int CHUNK_DELETE = 0x003E;
    public static final int CHUNK_MESSAGE = 0x0041;
    public static final int CHUNK_DONE = 0x0042;

    public OfflineMessagesRequest() {
        super(FAMILY, SUBTYPE_REQUEST);
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        writeChunk(out, getOwnUin(), CHUNK_REQUEST);
    }

    /** TLV 1 holding a chunk with no body: length, uin, chunk type and sequence. */
    static void writeChunk(final OutputStream out, final long uin, final int chunkType) throws IOException {
        final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        StreamCodec.writeShort(chunk, 8);
        StreamCodec.writeLong(chunk, uin);
        StreamCodec.writeShort(chunk, chunkType);
        StreamCodec.writeShort(chunk, 0);
        out.write(new byte[] {0, (byte) TLV_META, 0, (byte) chunk.size()});
        chunk.writeTo(out);
    }

    /**
     * A message chunk: sender uin (32 bits), year (16), month, day, hour, minute, message type,
     * flags (8 each), then the text with a 16-bit length; the time is UTC.
     */
    @Override
    public Command readResponse(final SnacPacket packet) {
        if (FAMILY != packet.getFamily() || SUBTYPE_REPLY != packet.getSubtype()) {
            return null;
        }
        final ByteBlock data = packet.getData();
        if (data.getLength() < 4 || TLV_META != (((data.get(0) & 0xff) << 8) | (data.get(1) & 0xff))) {
            return null;
        }
        final ByteBlock chunk = data.subBlock(4);
        if (chunk.getLength() < 10) {
            return null;
        }
        final int chunkType = readShort(chunk, 6);
        if (CHUNK_DONE == chunkType) {
            return new OfflineMessagesDone(chunk.getLength() > 10 && 0 != chunk.get(10));
        }
        if (CHUNK_MESSAGE != chunkType || chunk.getLength() < 10 + 14) {
            return null;
        }
        final int body = 10;
        final long sender = StreamCodec.readLong(chunk, body);
        final Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        sent.clear();
        sent.set(readShort(chunk, body + 4), (chunk.get(body + 6) & 0xff) - 1, chunk.get(body + 7) & 0xff,
                 chunk.get(body + 8) & 0xff, chunk.get(body + 9) & 0xff);
        final int type = chunk.get(body + 10) & 0xff;
        final int length = readShort(chunk, body + 12);
        final int start = body + 14;
        int end = Math.min(length, chunk.getLength() - start);
        while (end > 0 && 0 == chunk.get(start + end - 1)) {
            end--;
        }
        final String text = new String(chunk.subBlock(start, end).toByteArray(), StandardCharsets.UTF_8);
        return new OfflineMessage(sender, sent.getTime(), type, text);
    }

    @Override
    public boolean isLast(final Command response) {
        return response instanceof OfflineMessagesDone;
    }

    /** The kept messages are deleted once all came. */
    @Override
    public SnacCommand createFollowUp() {
        final long uin = getOwnUin();
        return new SnacCommand(FAMILY, SUBTYPE_REQUEST) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                writeChunk(out, uin, CHUNK_DELETE);
            }
        };
    }

    private static int readShort(final ByteBlock block, final int offset) {
        return (block.get(offset) & 0xff) | ((block.get(offset + 1) & 0xff) << 8);
    }
}
