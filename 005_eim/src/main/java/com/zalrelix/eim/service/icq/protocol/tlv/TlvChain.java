package com.zalrelix.eim.service.icq.protocol.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * TLVs in the order read; a type may appear more than once, and lookups take the first.
 */
public class TlvChain {

    protected final List<Tlv> tlvs = new ArrayList<Tlv>();

    TlvChain() {
    }

    public int getTlvCount() {
        return tlvs.size();
    }

    public Tlv getFirstTlv(final int type) {
        for (final Tlv tlv : tlvs) {
            if (tlv.getType() == type) {
                return tlv;
            }
        }
        return null;
    }

    /** The text of the first TLV of this type, or null when there is none. */
    public String getString(final int type) {
        final Tlv tlv = getFirstTlv(type);
        return null == tlv ? null : tlv.getDataAsString();
    }

    public String getStringValue(final int type) {
        return getString(type);
    }

    /** The number held by the first TLV of this type, or -1 when there is none. */
    public long getLong(final int type) {
        final Tlv tlv = getFirstTlv(type);
        return null == tlv ? -1 : tlv.getDataAsNumber();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + tlvs;
    }
}
