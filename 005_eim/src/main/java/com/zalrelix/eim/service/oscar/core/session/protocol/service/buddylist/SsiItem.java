package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of the server-stored list (SNAC family 0x13): name (16-bit length, UTF-8), group id,
 * item id, type and the TLVs of its data, all big-endian. Items are not changed once made; the
 * with* methods give changed copies.
 */
public final class SsiItem {
    public static final int TYPE_BUDDY = 0x0000;
    public static final int TYPE_GROUP = 0x0001;
    public static final int TYPE_PERMIT = 0x0002;
    public static final int TYPE_DENY = 0x0003;
    public static final int TYPE_PRIVACY = 0x0004;

    /** Group: ids of the buddies in it; root group: ids of the groups. */
    public static final int TLV_MEMBERS = 0x00C8;
    /** Privacy item: one byte, the privacy mode code. */
    public static final int TLV_PRIVACY_MODE = 0x00CA;
    /** Buddy: the buddy has not authorized us yet. */
    public static final int TLV_AWAITING_AUTH = 0x0066;
    public static final int TLV_ALIAS = 0x0131;
    public static final int TLV_EMAIL = 0x0137;
    public static final int TLV_PHONE_MOBILE = 0x013A;
    public static final int TLV_COMMENT = 0x013C;

    private final String name;
    private final int groupId;
    private final int itemId;
    private final int type;
    private final Map<Integer, byte[]> tlvs;

    public SsiItem(final String name, final int groupId, final int itemId, final int type) {
        this(name, groupId, itemId, type, new LinkedHashMap<Integer, byte[]>());
    }

    private SsiItem(final String name, final int groupId, final int itemId, final int type, final Map<Integer, byte[]> tlvs) {
        if (null == name) {
            throw new NullPointerException("name");
        }
        this.name = name;
        this.groupId = groupId & 0xffff;
        this.itemId = itemId & 0xffff;
        this.type = type & 0xffff;
        this.tlvs = tlvs;
    }

    public String getName() {
        return name;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getType() {
        return type;
    }

    public boolean hasTlv(final int tlvType) {
        return tlvs.containsKey(tlvType);
    }

    public byte[] getTlv(final int tlvType) {
        final byte[] data = tlvs.get(tlvType);
        return null == data ? null : data.clone();
    }

    /** The TLV as UTF-8 text, or null when the item lacks it. */
    public String getString(final int tlvType) {
        final byte[] data = tlvs.get(tlvType);
        return null == data ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The first byte of the TLV, or -1 when the item lacks it or it is empty. */
    public int getByte(final int tlvType) {
        final byte[] data = tlvs.get(tlvType);
        return (null == data || 0 == data.length) ? -1 : data[0] & 0xff;
    }

    /** The TLV read as a list of 16-bit ids; empty when the item lacks it. */
    public List<Integer> getIds(final int tlvType) {
        final byte[] data = tlvs.get(tlvType);
        if (null == data) {
            return Collections.emptyList();
        }
        final List<Integer> ids = new ArrayList<Integer>(data.length / 2);
        for (int i = 0; i + 1 < data.length; i += 2) {
            ids.add(((data[i] & 0xff) << 8) | (data[i + 1] & 0xff));
        }
        return ids;
    }

    /** A copy with the TLV set to the data; null data removes it. */
    public SsiItem withTlv(final int tlvType, final byte[] data) {
        final Map<Integer, byte[]> copy = new LinkedHashMap<Integer, byte[]>(tlvs);
        if (null == data) {
            copy.remove(tlvType);
        } else {
            copy.put(tlvType, data.clone());
        }
        return new SsiItem(name, groupId, itemId, type, copy);
    }

    /** A copy with the TLV set to the UTF-8 text; a null or empty text removes it. */
    public SsiItem withString(final int tlvType, final String value) {
        return withTlv(tlvType, (null == value || 0 == value.length()) ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public SsiItem withIds(final int tlvType, final List<Integer> ids) {
        final byte[] data = new byte[ids.size() * 2];
        for (int i = 0; i < ids.size(); i++) {
            data[2 * i] = (byte) (ids.get(i) >> 8);
            data[2 * i + 1] = (byte) (int) ids.get(i);
        }
        return withTlv(tlvType, data);
    }

    public SsiItem withName(final String newName) {
        return new SsiItem(newName, groupId, itemId, type, new LinkedHashMap<Integer, byte[]>(tlvs));
    }

    /** A copy under other ids, for the same content in another group. */
    public SsiItem withIds(final int newGroupId, final int newItemId) {
        return new SsiItem(name, newGroupId, newItemId, type, new LinkedHashMap<Integer, byte[]>(tlvs));
    }

    public void write(final OutputStream out) throws IOException {
        final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (final Map.Entry<Integer, byte[]> tlv : tlvs.entrySet()) {
            writeShort(data, tlv.getKey());
            writeShort(data, tlv.getValue().length);
            data.write(tlv.getValue());
        }
        writeShort(out, nameBytes.length);
        out.write(nameBytes);
        writeShort(out, groupId);
        writeShort(out, itemId);
        writeShort(out, type);
        writeShort(out, data.size());
        data.writeTo(out);
    }

    private static void writeShort(final OutputStream out, final int value) throws IOException {
        out.write(value >> 8);
        out.write(value);
    }

    private static int readShort(final ByteBlock block, final int offset) {
        return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
    }

    /**
     * Reads the items that follow each other in the block, from offset on, up to count items or
     * the end of the block; offsetOut[0] gets the offset after the last one read.
     *
     * @throws IllegalArgumentException when an item is cut short
     */
    public static List<SsiItem> readItems(final ByteBlock block, final int offset, final int count, final int[] offsetOut) {
        final List<SsiItem> items = new ArrayList<SsiItem>();
        int pos = offset;
        while (items.size() < count && pos < block.getLength()) {
            if (pos + 2 > block.getLength()) {
                throw new IllegalArgumentException("SSI item cut short at " + pos);
            }
            final int nameLength = readShort(block, pos);
            final int head = pos + 2 + nameLength;
            if (head + 8 > block.getLength()) {
                throw new IllegalArgumentException("SSI item cut short at " + pos);
            }
            final String itemName = new String(block.subBlock(pos + 2, nameLength).toByteArray(), StandardCharsets.UTF_8);
            final int dataLength = readShort(block, head + 6);
            final int end = head + 8 + dataLength;
            if (end > block.getLength()) {
                throw new IllegalArgumentException("SSI item data cut short at " + pos);
            }
            final Map<Integer, byte[]> itemTlvs = new LinkedHashMap<Integer, byte[]>();
            int tlvPos = head + 8;
            while (tlvPos + 4 <= end) {
                final int tlvType = readShort(block, tlvPos);
                final int tlvLength = readShort(block, tlvPos + 2);
                if (tlvPos + 4 + tlvLength > end) {
                    break;
                }
                itemTlvs.put(tlvType, block.subBlock(tlvPos + 4, tlvLength).toByteArray());
                tlvPos += 4 + tlvLength;
            }
            items.add(new SsiItem(itemName, readShort(block, head), readShort(block, head + 2), readShort(block, head + 4), itemTlvs));
            pos = end;
        }
        if (null != offsetOut) {
            offsetOut[0] = pos;
        }
        return items;
    }

    public static List<SsiItem> readItems(final ByteBlock block) {
        return readItems(block, 0, Integer.MAX_VALUE, null);
    }

    @Override
    public String toString() {
        return "SsiItem{'" + name + "', group=" + groupId + ", item=" + itemId + ", type=" + type + ", tlvs=" + tlvs.keySet() + '}';
    }
}
