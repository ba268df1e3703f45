package com.zalrelix.eim.service.oscar.protocol.snaccmd;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the own extra info the server reports (generic family, subtype 0x21): item type
 * (16 bits), flags, data length and data. For the buddy icon, flag 0x40 asks the client to upload
 * the icon whose hash it set.
 */
public final class ExtraInfoBlock {
    public static final int FLAG_UPLOAD = 0x40;

    private final int type;
    private final int flags;
    private final ByteValue data;

    public ExtraInfoBlock(final int type, final int flags, final ByteValue data) {
        this.type = type;
        this.flags = flags;
        this.data = data;
    }

    /** The items from offset to the end; a cut-off item ends the list. */
    public static List<ExtraInfoBlock> readBlocks(final ByteBlock block, final int offset) {
        final List<ExtraInfoBlock> blocks = new ArrayList<ExtraInfoBlock>();
        int pos = offset;
        while (pos + 4 <= block.getLength()) {
            final int type = ((block.get(pos) & 0xff) << 8) | (block.get(pos + 1) & 0xff);
            final int flags = block.get(pos + 2) & 0xff;
            final int length = block.get(pos + 3) & 0xff;
            if (pos + 4 + length > block.getLength()) {
                break;
            }
            blocks.add(new ExtraInfoBlock(type, flags, ByteValue.fromBytes(block.subBlock(pos + 4, length).toByteArray())));
            pos += 4 + length;
        }
        return blocks;
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public ByteValue getData() {
        return data;
    }

    public boolean isUploadRequested() {
        return 0 != (flags & FLAG_UPLOAD);
    }

    @Override
    public String toString() {
        return "ExtraInfoBlock: type=0x" + Integer.toHexString(type) + ", flags=0x" + Integer.toHexString(flags) + ", length=" + data.getLength();
    }
}
