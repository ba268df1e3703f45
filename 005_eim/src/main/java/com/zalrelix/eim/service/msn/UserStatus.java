/*
 * Nine presence states are held as shared constants, each pairing a three-letter protocol code
 * with a label that toString returns. A static map indexes them by upper-cased code for fromCode,
 * and equals compares by class and code.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.service.msn.MsnUserStatus;

import java.util.HashMap;
import java.util.Map;

public final class UserStatus implements MsnUserStatus {

    public static final UserStatus ONLINE = new UserStatus("NLN", "ONLINE");
    public static final UserStatus BUSY = new UserStatus("BSY", "BUSY");
    public static final UserStatus IDLE = new UserStatus("IDL", "IDLE");
    public static final UserStatus BE_RIGHT_BACK = new UserStatus("BRB", "BE RIGHT BACK");
    public static final UserStatus AWAY = new UserStatus("AWY", "AWAY");
    public static final UserStatus ON_THE_PHONE = new UserStatus("PHN", "ON THE PHONE");
    public static final UserStatus OUT_TO_LUNCH = new UserStatus("LUN", "OUT TO LUNCH");
    public static final UserStatus OFFLINE = new UserStatus("FLN", "OFFLINE");
    /**
     * The label "HIDE" differs from the constant name, so toString gives HIDE.
     */
    public static final UserStatus HIDDEN = new UserStatus("HDN", "HIDE");

    /**
     * Declared over MsnUserStatus, but only UserStatus constants are stored, so fromCode can cast
     * the result back.
     */
    private static Map<String, MsnUserStatus> BY_CODE = new HashMap<String, MsnUserStatus>();

    // the map is filled through its raw type; OFFLINE is not looked up by code
    static {
        ((Map) BY_CODE).put(ONLINE.code.toUpperCase(), ONLINE);
        ((Map) BY_CODE).put(BUSY.code.toUpperCase(), BUSY);
        ((Map) BY_CODE).put(IDLE.code.toUpperCase(), IDLE);
        ((Map) BY_CODE).put(BE_RIGHT_BACK.code.toUpperCase(), BE_RIGHT_BACK);
        ((Map) BY_CODE).put(AWAY.code.toUpperCase(), AWAY);
        ((Map) BY_CODE).put(ON_THE_PHONE.code.toUpperCase(), ON_THE_PHONE);
        ((Map) BY_CODE).put(OUT_TO_LUNCH.code.toUpperCase(), OUT_TO_LUNCH);
        ((Map) BY_CODE).put(HIDDEN.code.toUpperCase(), HIDDEN);
    }

    /**
     * Lookup ignores case: "nln" gives ONLINE, while "FLN", an unknown code or null give null.
     */
    public static UserStatus fromCode(String code) {
        return code == null ? null : (UserStatus) BY_CODE.get(code.toUpperCase());
    }

    private String code;
    private String label;

    private UserStatus(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        final UserStatus that = (UserStatus) obj;
        if (null == this.code)  {
            if (null != that.code) return false;
        } else {
            if (!this.code.equals(that.code)) return false;
        }
        return true;
    }
}
