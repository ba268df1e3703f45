package com.zalrelix.eim.service.icq.protocol.tlv;

import com.zalrelix.eim.service.icq.protocol.MetaDataBlock;

/**
 * Makes TLV chains: empty ones to fill, or ones read from a buffer.
 */
public final class TlvChains {

    private TlvChains() {
    }

    public static TlvList createMutable() {
        return new TlvList();
    }

    public static TlvChain readChain(final MetaDataBlock buffer) {
        return readChain(buffer, Integer.MAX_VALUE);
    }

    /**
     * Reads at most maxTlvs TLVs; a TLV cut short by the end of the buffer ends the chain.
     */
    public static TlvChain readChain(final MetaDataBlock buffer, final int maxTlvs) {
        final TlvChain chain = new TlvChain();
        int offset = 0;
        while (chain.tlvs.size() < maxTlvs && offset + 4 <= buffer.getDataLength()) {
            final int type = ((buffer.get(offset) & 0xff) << 8) | (buffer.get(offset + 1) & 0xff);
            final int length = ((buffer.get(offset + 2) & 0xff) << 8) | (buffer.get(offset + 3) & 0xff);
            if (offset + 4 + length > buffer.getDataLength()) {
                break;
            }
            chain.tlvs.add(new Tlv(type, buffer.subBuffer(offset + 4, length)));
            offset += 4 + length;
        }
        return chain;
    }
}
