package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user info block that starts many SNACs: screen name (8-bit length), warning level, the
 * count of TLVs and the TLVs, all big-endian.
 */
public final class UserInfoBlock {
    public static final int TLV_USER_CLASS = 0x0001;
    public static final int TLV_ONLINE_SINCE = 0x0003;
    public static final int TLV_IDLE_MINUTES = 0x0004;
    public static final int TLV_STATUS = 0x0006;
    /** BART items: buddy icon (type 1), status string (type 2), ... */
    public static final int TLV_BART = 0x001D;

    /** BART item type of the status string. */
    public static final int BART_STATUS_STRING = 0x0002;

    private final ScreenName screenName;
    private final int warningLevel;
    private final Map<Integer, ByteBlock> tlvs;
    private final int end;

    private UserInfoBlock(final ScreenName screenName, final int warningLevel, final Map<Integer, ByteBlock> tlvs, final int end) {
        this.screenName = screenName;
        this.warningLevel = warningLevel;
        this.tlvs = tlvs;
        this.end = end;
    }

    private static int readShort(final ByteBlock block, final int offset) {
        return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
    }

    /**
     * @throws IllegalArgumentException when the block is cut short
     */
    public static UserInfoBlock read(final ByteBlock data, final int offset) {
        if (offset >= data.getLength()) {
            throw new IllegalArgumentException("no user info at " + offset);
        }
        final int nameLength = data.get(offset) & 0xff;
        int pos = offset + 1 + nameLength;
        if (pos + 4 > data.getLength()) {
            throw new IllegalArgumentException("user info cut short");
        }
        final String name = new String(data.subBlock(offset + 1, nameLength).toByteArray(), StandardCharsets.US_ASCII);
        final int warning = readShort(data, pos);
        final int count = readShort(data, pos + 2);
        pos += 4;
        final Map<Integer, ByteBlock> tlvs = new LinkedHashMap<Integer, ByteBlock>();
        for (int i = 0; i < count; i++) {
            if (pos + 4 > data.getLength()) {
                throw new IllegalArgumentException("user info TLV cut short");
            }
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            if (pos + 4 + length > data.getLength()) {
                throw new IllegalArgumentException("user info TLV cut short");
            }
            if (!tlvs.containsKey(type)) {
                tlvs.put(type, data.subBlock(pos + 4, length));
            }
            pos += 4 + length;
        }
        return new UserInfoBlock(new ScreenName(name), warning, tlvs, pos);
    }

    public ScreenName getScreenName() {
        return screenName;
    }

    public int getWarningLevel() {
        return warningLevel;
    }

    /** The offset just after the block. */
    public int getEnd() {
        return end;
    }

    public ByteBlock getTlv(final int type) {
        return tlvs.get(type);
    }

    /** The TLV as an unsigned number of its length (up to 4 bytes), or -1 when it is absent. */
    public long getNumber(final int type) {
        final ByteBlock tlv = tlvs.get(type);
        if (null == tlv || 0 == tlv.getLength() || tlv.getLength() > 4) {
            return -1L;
        }
        long value = 0;
        for (int i = 0; i < tlv.getLength(); i++) {
            value = (value << 8) | (tlv.get(i) & 0xff);
        }
        return value;
    }

    /**
     * The status string among the BART items: item type, flags, data length, then the text with
     * a 16-bit length. Null when there is none; empty when it was cleared.
     */
    public String getStatusText() {
        final ByteBlock items = tlvs.get(TLV_BART);
        if (null == items) {
            return null;
        }
        int pos = 0;
        while (pos + 4 <= items.getLength()) {
            final int type = readShort(items, pos);
            final int length = items.get(pos + 3) & 0xff;
            if (pos + 4 + length > items.getLength()) {
                return null;
            }
            if (BART_STATUS_STRING == type) {
                if (length < 2) {
                    return "";
                }
                final int textLength = Math.min(readShort(items, pos + 4), length - 2);
                return new String(items.subBlock(pos + 6, textLength).toByteArray(), StandardCharsets.UTF_8);
            }
            pos += 4 + length;
        }
        return null;
    }
}
