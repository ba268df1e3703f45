/*
 * Holds a user's main details as eight strings and two ints. fillRequest turns every field into a
 * TLV under its own tag, whatever its value, and adds them in declaration order; applyResponse
 * reads the same tags back from a received chain and replaces every field. The two methods must
 * keep the same tag for each field.
 */
package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.tlv.TlvChain;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvList;

/**
 * Main details: names, e-mail, home place, phone and two numeric codes, sent as one TLV block of
 * type CONST_290.
 */
final class MainInfoTlv extends BaseTlvCommand {

    protected String firstName;
    protected String lastName;
    protected String nick;
    protected String alias;
    protected String email;
    protected String city;
    protected String state;
    protected String phone;
    /**
     * -1 means unset for both numbers; longTlv sends it as 0.
     */
    protected int country = -1;
    protected int code = -1;

    @Override
    protected int getType() {
        return CONST_290;
    }

    @Override
    protected void fillRequest(final TlvList parser) {
        parser.addTlv(stringTlv(CONST_100_D, firstName));
        parser.addTlv(stringTlv(CONST_110_D, lastName));
        parser.addTlv(stringTlv(CONST_120_D, nick));
        parser.addTlv(stringTlv(CONST_125, alias));
        parser.addTlv(stringTlv(CONST_130_B, email));
        parser.addTlv(stringTlv(CONST_170_B, city));
        parser.addTlv(stringTlv(CONST_180_B, state));
        parser.addTlv(stringTlv(CONST_190_B, phone));
        parser.addTlv(longTlv(CONST_210, (long) country));
        parser.addTlv(longTlv(CONST_200_B, (long) code));
    }

    /**
     * Every field is overwritten: a tag missing from the response leaves its string null and its
     * number -1.
     */
    @Override
    protected void applyResponse(final TlvChain parser) {
        firstName = parser.getString(CONST_100_D);
        lastName = parser.getString(CONST_110_D);
        nick = parser.getString(CONST_120_D);
        alias = parser.getString(CONST_125);
        email = parser.getString(CONST_130_B);
        city = parser.getString(CONST_170_B);
        state = parser.getString(CONST_180_B);
        phone = parser.getString(CONST_190_B);
        // The cast keeps the low 32 bits, so a four-byte value of 0xFFFFFFFF comes back as -1, the
        // same as unset.
        country = (int) parser.getLong(CONST_210);
        code = (int) parser.getLong(CONST_200_B);
    }
}
