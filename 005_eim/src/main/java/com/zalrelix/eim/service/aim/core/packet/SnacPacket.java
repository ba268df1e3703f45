package com.zalrelix.eim.service.aim.core.packet;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A SNAC as carried in the data of a channel 2 flap: family, subtype and flags (16 bits each),
 * the 32-bit request id, then the data, all big-endian.
 */
public final class SnacPacket {
    public static final int HEADER_LENGTH = 10;
    /** Set in the flags of a reply that more replies to the same request follow. */
    public static final int FLAG_MORE_REPLIES = 0x0001;

    private final int family;
    private final int subtype;
    private final int flags;
    private final long reqid;
    private final ByteBlock data;

    public SnacPacket(final int family, final int subtype, final int flags, final long reqid, final ByteBlock data) {
        this.family = family;
        this.subtype = subtype;
        this.flags = flags;
        this.reqid = reqid;
        this.data = data;
    }

    /**
     * @throws IllegalArgumentException when the block is shorter than a SNAC header
     */
    public static SnacPacket read(final ByteBlock block) {
        if (block.getLength() < HEADER_LENGTH) {
            throw new IllegalArgumentException("SNAC too short: " + block.getLength() + " bytes");
        }
        final long reqid = ((long) readUShort(block, 6) << 16) | readUShort(block, 8);
        return new SnacPacket(readUShort(block, 0), readUShort(block, 2), readUShort(block, 4), reqid, block.subBlock(HEADER_LENGTH));
    }

    private static int readUShort(final ByteBlock block, final int offset) {
        return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
    }

    public static void writeHeader(final OutputStream out, final int family, final int subtype, final int flags, final long reqid) throws IOException {
        out.write(new byte[] {
            (byte) (family >> 8), (byte) family,
            (byte) (subtype >> 8), (byte) subtype,
            (byte) (flags >> 8), (byte) flags,
            (byte) (reqid >> 24), (byte) (reqid >> 16), (byte) (reqid >> 8), (byte) reqid });
    }

    public void writeTo(final OutputStream out) throws IOException {
        writeHeader(out, family, subtype, flags, reqid);
        data.write(out);
    }

    public int getFamily() {
        return family;
    }

    public int getSubtype() {
        return subtype;
    }

    public int getFlags() {
        return flags;
    }

    public long getReqid() {
        return reqid;
    }

    public ByteBlock getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SnacPacket: family=0x" + Integer.toHexString(family) + ", subtype=0x" + Integer.toHexString(subtype)
            + ", flags=0x" + Integer.toHexString(flags) + ", reqid=" + reqid + ", length=" + data.getLength();
    }
}
