package com.zalrelix.eim.service.icq.protocol.meta.header;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.util.exception.StreamCodec;

/**
 * A received ICQ meta chunk, little-endian: the chunk length (16 bits), the user id (32 bits),
 * the chunk type, the request id and the meta subtype (16 bits each), then the body.
 */
public final class MetaPacket {
    public static final int HEADER_LENGTH = 12;

    private final long userId;
    private final int chunkType;
    private final int requestId;
    private final int subtype;
    private final ByteBlock body;

    public MetaPacket(final long userId, final int chunkType, final int requestId, final int subtype, final ByteBlock body) {
        this.userId = userId;
        this.chunkType = chunkType;
        this.requestId = requestId;
        this.subtype = subtype;
        this.body = body;
    }

    /**
     * @throws IllegalArgumentException when the block is shorter than the header or than the
     *                                  length it gives
     */
    public static MetaPacket read(final ByteBlock block) {
        if (block.getLength() < HEADER_LENGTH) {
            throw new IllegalArgumentException("Meta chunk too short: " + block.getLength());
        }
        final int length = readUShort(block, 0);
        if (length < HEADER_LENGTH - 2 || block.getLength() < 2 + length) {
            throw new IllegalArgumentException("Meta chunk length " + length + " does not fit " + block.getLength() + " bytes");
        }
        return new MetaPacket(StreamCodec.readLong(block, 2), readUShort(block, 6), readUShort(block, 8), readUShort(block, 10),
                              block.subBlock(HEADER_LENGTH, 2 + length - HEADER_LENGTH));
    }

    private static int readUShort(final ByteBlock block, final int offset) {
        return (block.get(offset) & 0xff) | ((block.get(offset + 1) & 0xff) << 8);
    }

    public long getUserId() {
        return userId;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getSubtype() {
        return subtype;
    }

    public ByteBlock getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "MetaPacket: userId=" + userId + ", chunkType=0x" + Integer.toHexString(chunkType) + ", requestId=" + requestId
            + ", subtype=0x" + Integer.toHexString(subtype) + ", length=" + body.getLength();
    }
}
