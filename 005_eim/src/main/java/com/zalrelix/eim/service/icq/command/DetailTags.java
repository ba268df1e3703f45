package com.zalrelix.eim.service.icq.command;

import com.zalrelix.eim.service.icq.protocol.tlv.Tlv;

/**
 * Base for containers of details TLVs.
 */
public abstract class DetailTags {

    /**
     * Several names share one value, e.g. CONST_100, CONST_100_B, CONST_100_C and CONST_100_D are
     * all 0x64. A tag has meaning only within the TLV type that uses it, so identical values here
     * do not clash.
     */
    static final int CONST_100 = 0x64;
    static final int CONST_110 = 0x6E;
    static final int CONST_120 = 0x78;
    static final int CONST_390 = 0x186;
    static final int CONST_140 = 0x8C;
    static final int CONST_200 = 0xC8;
    static final int CONST_150 = 0x96;

    static final int CONST_100_B = 0x64;
    static final int CONST_110_B = 0x6E;
    static final int CONST_120_B = 0x78;
    static final int CONST_140_B = 0x8C;
    static final int CONST_130 = 0x82;
    static final int CONST_160 = 0xA0;

    static final int CONST_100_C = 0x64;
    static final int CONST_110_C = 0x6E;
    static final int CONST_120_C = 0x78;
    static final int CONST_140_C = 0x8C;
    static final int CONST_280 = 0x118;
    static final int CONST_170 = 0xAA;
    static final int CONST_180 = 0xB4;
    static final int CONST_190 = 0xBE;
    static final int CONST_210 = 0xD2;
    static final int CONST_200_B = 0xC8;

    static final int CONST_110_D = 0x6E;
    static final int CONST_100_D = 0x64;
    static final int CONST_125 = 0x7D;
    static final int CONST_120_D = 0x78;
    static final int CONST_130_B = 0x82;
    static final int CONST_170_B = 0xAA;
    static final int CONST_180_B = 0xB4;
    static final int CONST_190_B = 0xBE;
    static final int CONST_300 = 0x12C;
    static final int CONST_130_C = 0x82;
    static final int CONST_250 = 0xFA;
    static final int CONST_420 = 0x1A4;
    static final int CONST_380 = 0x17C;
    static final int CONST_410 = 0x19A;
    static final int CONST_530 = 0x212;
    static final int CONST_490 = 0x1EA;
    static final int CONST_290 = 0x122;

    /**
     * Builds a {@link Tlv} that encapsulates
     * the details stored in this object.
     *
     * @return A {@link Tlv} that encapsulates the
     * data in this object, or <code>null</code> if nothing could be created based
     * on the data stored in this object.
     */
    protected abstract Tlv toTlv();

    /**
     * Creates a {@link Tlv} of the given type that
     * contains a string. If the string passed in is <code>null</code>,
     * an empty TLV of that type is created instead.
     *
     * @param tag   The type of the desired TLV.
     * @param value The data to store in the TLV, or <code>null</code> for an
     *              empty TLV.
     * @return A {@link Tlv} conforming to the given
     * arguments.
     */
    protected static Tlv stringTlv(final int tag, final String value) {
        // A null string still yields a TLV of this tag, only with no data, so the tag is always
        // present.
        if (null != value) {
            return Tlv.fromString(tag, value);
        } else {
            return Tlv.empty(tag);
        }
    }

    /**
     * Same null handling as stringTlv, but a non-null value goes through fromOptionalString
     * instead.
     */
    protected static Tlv optionalStringTlv(final int tag, final String value) {
        if (null != value) {
            return Tlv.fromOptionalString(tag, value);
        } else {
            return Tlv.empty(tag);
        }
    }

    /**
     * -1 marks an unset value and is sent as 0. Every other value, including other negatives, is
     * passed unchanged to fromUInt.
     */
    protected static Tlv longTlv(final int tag, final long value) {
        if (-1 != value) {
            return Tlv.fromUInt(tag, value);
        } else {
            return Tlv.fromUInt(tag, 0);
        }
    }

    /**
     * Like longTlv, but as an unsigned short: -1 is sent as 0.
     */
    protected static Tlv intTlv(final int tag, final int value) {
        if (-1 != value) {
            return Tlv.fromUShort(tag, value);
        } else {
            return Tlv.fromUShort(tag, 0);
        }
    }
}
