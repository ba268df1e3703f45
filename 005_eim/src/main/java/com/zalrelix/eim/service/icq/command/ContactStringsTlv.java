package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.tlv.TlvChain;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvList;

import java.util.Map;
import java.util.TreeMap;

/**
 * Contact place strings under a byte key: 1 country, 2 state, 3 city, 4 street, 5 phone. Only the
 * strings set are sent, as one TLV block of type CONST_160.
 */
final class ContactStringsTlv extends BaseTlvCommand {

    private final Map<Byte, String> strings = new TreeMap<Byte, String>();

    /**
     * @throws IllegalArgumentException for a key outside 1 to 5
     */
    void addString(final byte key, final String value) {
        tagOf(key);
        strings.put(key, value);
    }

    private static int tagOf(final byte key) {
        switch (key) {
            case 1: return CONST_140_B;
            case 2: return CONST_120_B;
            case 3: return CONST_110_B;
            case 4: return CONST_100_B;
            case 5: return CONST_130;
            default: throw new IllegalArgumentException("Unknown contact string key: " + key);
        }
    }

    @Override
    protected int getType() {
        return CONST_160;
    }

    @Override
    protected void fillRequest(final TlvList parser) {
        for (final Map.Entry<Byte, String> entry : strings.entrySet()) {
            parser.addTlv(stringTlv(tagOf(entry.getKey()), entry.getValue()));
        }
    }

    @Override
    protected void applyResponse(final TlvChain parser) {
        for (byte key = 1; key <= 5; key++) {
            final String value = parser.getString(tagOf(key));
            if (null != value) {
                strings.put(key, value);
            }
        }
    }
}
