/*
 * Represents the three contact-list kinds as singleton identifiers named Main, Permit and Deny.
 * The private constructor limits instances to the three constants. getTypeValue and fromValue
 * convert between a constant and its number, 1 to 3. Because fromValue returns the shared
 * constant, fromValue(t.getTypeValue()) is t itself.
 */
package com.zalrelix.eim.model;

public final class ContactListType extends EIMIdentify {
    public static final int MAIN = 1;
    public static final int PERMIT = 2;
    public static final int DENY = 3;

    public static final ContactListType MAIN_TYPE = new ContactListType(MAIN);
    public static final ContactListType PERMIT_TYPE = new ContactListType(PERMIT);
    public static final ContactListType DENY_TYPE = new ContactListType(DENY);

    private final int type;

    private ContactListType(int type) {
        super(getTypeName(type));
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isType(int type) {
        return type == this.type;
    }

    public boolean isMain() {
        return isType(MAIN);
    }

    public boolean isPermit() {
        return isType(PERMIT);
    }

    public boolean isDeny() {
        return isType(DENY);
    }

    /**
     * The result equals the type code, since MAIN, PERMIT and DENY are 1, 2 and 3. The default
     * branch cannot be reached from the three constants.
     */
    final int getTypeValue() {
        switch ( type ) {
            case MAIN:
                return 1;

            case PERMIT:
                return 2;

            case DENY:
                return 3;

            default:
                throw new IllegalStateException("Invalid type: " + type);
        }
    }

    /**
     * Any value outside 1 to 3 throws IllegalStateException.
     */
    static ContactListType fromValue(int value) {
        switch ( value ) {
            case 1:
                return MAIN_TYPE;

            case 2:
                return PERMIT_TYPE;

            case 3:
                return DENY_TYPE;

            default:
                throw new IllegalStateException("Invalid type: " + value);
        }
    }

    private static String getTypeName(int type) {
        switch ( type ) {
            case MAIN:
                return "Main";

            case PERMIT:
                return "Permit";

            case DENY:
                return "Deny";

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
