/*
 * Carries four optional strings and a numeric code as one TLV block. fillRequest always adds five
 * TLVs, so BaseTlvCommand always emits the block, and applyResponse reads the values back by the
 * same tags.
 */
package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.tlv.TlvChain;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvList;

final class MetaStringsTlv extends BaseTlvCommand {

    protected String firstText;
    protected String secondText;
    protected String thirdText;
    protected String fourthText;
    /**
     * -1 means unset; longTlv sends it as 0.
     */
    protected int numericCode = -1;

    @Override
    protected int getType() {
        return CONST_150;
    }

    @Override
    protected void fillRequest(final TlvList parser) {

        // Null strings become empty TLVs rather than being skipped, so all five tags are always
        // present.
        parser.addTlv(stringTlv(CONST_100, firstText));
        parser.addTlv(stringTlv(CONST_110, secondText));
        parser.addTlv(stringTlv(CONST_120, thirdText));
        parser.addTlv(stringTlv(CONST_130, fourthText));
        parser.addTlv(longTlv(CONST_140, (long) numericCode));
    }

    @Override
    protected void applyResponse(final TlvChain parser) {
        firstText = parser.getString(CONST_100);
        secondText = parser.getString(CONST_110);
        thirdText = parser.getString(CONST_120);
        fourthText = parser.getString(CONST_130);
        numericCode = (int) parser.getLong(CONST_140);
    }
}
