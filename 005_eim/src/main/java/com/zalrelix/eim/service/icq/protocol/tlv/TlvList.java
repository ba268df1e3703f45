/*
 * Collects TLVs in call order and writes them back to back with nothing between them, so
 * getWritableLength is the sum of each TLV's four header bytes plus its data.
 */
package com.zalrelix.eim.service.icq.protocol.tlv;

import com.zalrelix.eim.service.oscar.protocol.LiveWritable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A TLV chain that is filled and then written out, TLV after TLV.
 */
public final class TlvList extends TlvChain implements LiveWritable {

    TlvList() {
    }

    /**
     * Duplicates are kept, and lookups see only the earliest TLV of a type.
     */
    public void addTlv(final Tlv tlv) {
        tlvs.add(tlv);
    }

    @Override
    public long getWritableLength() {
        long length = 0;
        for (final Tlv tlv : tlvs) {
            length += tlv.getWritableLength();
        }
        return length;
    }

    @Override
    public void write(final OutputStream out) throws IOException {
        for (final Tlv tlv : tlvs) {
            tlv.write(out);
        }
    }
}
