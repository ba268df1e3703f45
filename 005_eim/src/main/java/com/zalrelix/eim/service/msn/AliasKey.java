package com.zalrelix.eim.service.msn;

/**
 * A property of a contact or of the user as the server names it in PRP, BPR and SBP commands.
 */
public final class AliasKey {
    public static final AliasKey NICKNAME = new AliasKey("MFN");
    public static final AliasKey NAME_ALIAS = new AliasKey("MFN");
    public static final AliasKey PHONE_HOME = new AliasKey("PHH");
    public static final AliasKey PHONE_WORK = new AliasKey("PHW");
    public static final AliasKey PHONE_MOBILE = new AliasKey("PHM");

    private static final AliasKey[] ALL = {NICKNAME, PHONE_HOME, PHONE_WORK, PHONE_MOBILE};

    private final String code;

    private AliasKey(String code) {
        this.code = code;
    }

    /**
     * Exact match on the code; "MFN" gives NICKNAME. Null or an unknown code gives null.
     */
    public static AliasKey fromCode(String code) {
        for (AliasKey key : ALL) {
            if (key.code.equals(code)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
