/*
 * Keeps a work place's city, state and numeric code, and moves them to and from a TLV list under
 * type CONST_280. fillRequest writes three TLVs, and applyResponse reads them back by their first
 * match.
 */
package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.tlv.TlvChain;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvList;

/**
 * Work place: city, state and a numeric code, sent as one TLV block of type CONST_280.
 */
final class WorkInfoTlv extends BaseTlvCommand {

    protected String city;
    protected String state;
    /**
     * The default of -1 is the same value TlvChain.getLong returns when the TLV is missing, so an
     * absent code reads back unchanged.
     */
    protected int code = -1;

    @Override
    protected int getType() {
        return CONST_280;
    }

    @Override
    protected void fillRequest(final TlvList parser) {
        parser.addTlv(stringTlv(CONST_110_C, city));
        parser.addTlv(stringTlv(CONST_120_C, state));
        parser.addTlv(longTlv(CONST_140_C, (long) code));
    }

    @Override
    protected void applyResponse(final TlvChain parser) {
        city = parser.getString(CONST_110_C);
        state = parser.getString(CONST_120_C);
        code = (int) parser.getLong(CONST_140_C);
    }
}
