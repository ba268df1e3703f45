/*
 * A permission word is held in one int: the low bits are single flags read by the isFlag getters,
 * and the bits from ROLE_UNIT (0x10000000) upward hold a role number. forRole builds the word from
 * a fixed flag pattern plus a role number, and adds two more flags for admins. fromBits wraps a
 * raw word. Every setter is private and only called while building, so an instance keeps its bits,
 * and equals and hashCode both follow those bits.
 */
package com.zalrelix.eim.service.msn;

public final class PermissionFlags {
    private int bits;

    private static final int FLAG_1 = 0x0001;
    private static final int FLAG_4 = 0x0004;
    private static final int FLAG_8 = 0x0008;
    private static final int FLAG_16 = 0x0010;
    private static final int FLAG_32 = 0x0020;
    private static final int FLAG_64 = 0x0040;
    private static final int FLAG_128 = 0x0080;
    private static final int FLAG_512 = 0x0200;
    private static final int FLAG_16384 = 0x4000;
    private static final int FLAG_32768 = 0x8000;
    private static final int FLAG_65536 = 0x0001 << 16;
    private static final int FLAG_262144 = 0x0004 << 16;
    private static final int FLAG_1048576 = 0x0010 << 16;

    // the role is kept in the bits from ROLE_UNIT upwards
    private static final int ROLE_UNIT = 0x1000 << 16;

    public static final int NONE = 0x0000;

    public static final int ROLE_1 = 0x0001;
    public static final int ROLE_2 = 0x0002;
    public static final int ROLE_3 = 0x0003;
    public static final int ROLE_4 = 0x0004;
    public static final int ROLE_5 = 0x0005;
    public static final int ROLE_6 = 0x0006;
    public static final int ROLE_7 = 0x0007;
    public static final int ROLE_8 = 0x0008;


    /**
     * Starting from NONE, only flags 4, 8 and 32 end up set (the false calls clear bits already
     * zero), giving 44 for a guest. USER adds role 1: 44 + 0x10000000. OWNER gets role 7; any
     * other role at least ADMIN gets role 5; both also set flags 32768 and 262144, so an admin
     * word is 0x5004802C. A role matching no branch keeps role 0, and a null role fails at
     * isAtLeast.
     */
    public static PermissionFlags forRole(Role role) {
        PermissionFlags pf = new PermissionFlags(NONE);
        pf.setFlag1(false);
        pf.setFlag4(true);
        pf.setFlag8(true);
        pf.setFlag16(false);
        pf.setFlag32(true);
        pf.setFlag64(false);
        pf.setFlag128(false);
        pf.setFlag512(false);
        pf.setFlag16384(false);
        pf.setFlag65536(false);
        pf.setFlag1048576(false);

        if (role == Role.GUEST) {
            pf.setRole(NONE);
        } else if (role == Role.USER) {
            pf.setRole(ROLE_1);
        } else if (role.isAtLeast(Role.ADMIN)) {
            if (role.isAtLeast(Role.OWNER))
                pf.setRole(ROLE_7);
            else
                pf.setRole(ROLE_5);

            pf.setFlag32768(true);
            pf.setFlag262144(true);
        }

        return pf;
    }

    /**
     * The word is taken as given; flags and role are read straight from it.
     */
    public static PermissionFlags fromBits(int bits) {
        return new PermissionFlags(bits);
    }

    private PermissionFlags(int bits) {
        setBits(bits);
    }

    public int getBits() {
        return bits;
    }

    private void setBits(int bits) {
        this.bits = bits;
    }

    private boolean hasBit(int flag) {
        return (bits & flag) != 0;
    }

    /**
     * Clearing with &~flag leaves every other bit as it was.
     */
    private void setBit(int flag, boolean on) {
        if (on)
            bits |= flag;
        else
            bits &= ~flag;
    }

    /**
     * Integer division by ROLE_UNIT drops the flag bits: 0x5004802C / 0x10000000 = 5. A word from
     * fromBits with the sign bit set gives a negative role.
     */
    public int getRole() {
        return bits / ROLE_UNIT;
    }

    private void setRole(int role) {
        // bits % ROLE_UNIT keeps the flags below ROLE_UNIT and role * ROLE_UNIT replaces the role
        // field, so flags set before or after this call survive.
        bits = bits % ROLE_UNIT + role * ROLE_UNIT;
    }

    public boolean isFlag1() {
        return hasBit(FLAG_1);
    }

    private void setFlag1(boolean flag) {
        setBit(FLAG_1, flag);
    }

    public boolean isFlag4() {
        return hasBit(FLAG_4);
    }

    private void setFlag4(boolean flag) {
        setBit(FLAG_4, flag);
    }

    public boolean isFlag8() {
        return hasBit(FLAG_8);
    }

    private void setFlag8(boolean flag) {
        setBit(FLAG_8, flag);
    }

    public boolean isFlag16() {
        return hasBit(FLAG_16);
    }

    private void setFlag16(boolean flag) {
        setBit(FLAG_16, flag);
    }

    public boolean isFlag32() {
        return hasBit(FLAG_32);
    }

    private void setFlag32(boolean flag) {
        setBit(FLAG_32, flag);
    }

    public boolean isFlag64() {
        return hasBit(FLAG_64);
    }

    private void setFlag64(boolean flag) {
        setBit(FLAG_64, flag);
    }

    public boolean isFlag128() {
        return hasBit(FLAG_128);
    }

    private void setFlag128(boolean flag) {
        setBit(FLAG_128, flag);
    }

    public boolean isFlag512() {
        return hasBit(FLAG_512);
    }

    private void setFlag512(boolean flag) {
        setBit(FLAG_512, flag);
    }

    public boolean isFlag16384() {
        return hasBit(FLAG_16384);
    }

    private void setFlag16384(boolean flag) {
        setBit(FLAG_16384, flag);
    }

    public boolean isFlag32768() {
        return hasBit(FLAG_32768);
    }

    private void setFlag32768(boolean flag) {
        setBit(FLAG_32768, flag);
    }

    public boolean isFlag65536() {
        return hasBit(FLAG_65536);
    }

    private void setFlag65536(boolean flag) {
        setBit(FLAG_65536, flag);
    }

    public boolean isFlag262144() {
        return hasBit(FLAG_262144);
    }

    private void setFlag262144(boolean flag) {
        setBit(FLAG_262144, flag);
    }

    public boolean isFlag1048576() {
        return hasBit(FLAG_1048576);
    }

    private void setFlag1048576(boolean flag) {
        setBit(FLAG_1048576, flag);
    }

    @Override
    public String toString() {
        // Prints the raw decimal word, e.g. 44 for a guest.
        return String.valueOf(bits);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof PermissionFlags))
            return false;

        return ((PermissionFlags) other).bits == bits;
    }

    @Override
    public int hashCode() {
        // Depends only on bits, like equals, so equal words hash alike.
        return 31 * bits;
    }
}
