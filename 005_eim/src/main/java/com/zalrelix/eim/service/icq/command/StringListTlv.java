/*
 * Holds an ordered list of strings. It writes them as a count followed by one length-prefixed
 * entry per string, each entry being a TLV 120 holding 0 and a TLV 100 holding the encoded string.
 * readTlvs parses the same layout and appends to the list.
 */
package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.MetaDataBlock;
import com.zalrelix.eim.service.icq.protocol.tlv.Tlv;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChains;
import com.zalrelix.eim.service.oscar.protocol.LiveWritable;
import com.zalrelix.eim.util.exception.ByteCodec;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

final class StringListTlv extends OutgoingPacket {

    private final List<String> strings = new LinkedList<String>();

    public void addString(final String s) {
        strings.add(s);
    }

    public String[] getStrings() {
        // An empty list returns null, not an empty array.
        if (strings.isEmpty()) {
            return null;
        }

        return strings.toArray(new String[strings.size()]);
    }

    @Override
    protected void writeTlvs(final Collection<LiveWritable> writable) {
        final int count = strings.size();

        // An empty list writes nothing at all, not even a zero count.
        if (count > 0) {
            writable.add(MetaDataBlock.wrap(ByteCodec.encodeUShort(count))); // number of strings
            for (String s : strings) {

                final byte[] strbuf = ByteCodec.encodeString(s);

                // The entry length is the encoded string length plus 10; a 5-byte string gives 15.
                writable.add(MetaDataBlock.wrap(ByteCodec.encodeUShort(10 + strbuf.length))); // length of data

                writable.add(Tlv.fromUShort(120, 0));
                writable.add(new Tlv(100, strbuf));
            }
        }
    }

    @Override
    protected void readTlvs(final MetaDataBlock buffer) {

        // The count only has to be nonzero; the loop itself runs until the buffer is used up.
        if (buffer.getDataLength() > 2 && ByteCodec.readUShort(buffer, 0) > 0) {
            int entryLen;

            // each entry is a length followed by that many bytes of TLVs
            for (MetaDataBlock entry = buffer.subBuffer(2); entry.getDataLength() > 0; entry = entry.subBuffer(2 + entryLen)) {

                // Reads the entry length, keeps the string of TLV 100 parsed from within it, then
                // moves ahead 2 plus that length; an entry length of 15 puts the next entry 17
                // bytes later.
                entryLen = ByteCodec.readUShort(entry, 0);

                addString(TlvChains.
                          readChain(entry.subBuffer(2, entryLen), 2).
                          getStringValue(100));
            } // end for, all entries
        }
    }

    @Override
    protected int getType() {
        return CONST_140;
    }
}
