/*
 * Five contact lists are held as shared constants, each with a power-of-two value, a two-letter
 * code and a label. A static map indexes them by upper-cased code so that fromCode can turn code
 * text back into the constant.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.service.msn.MsnList;

import java.util.HashMap;
import java.util.Map;

public class ContactListType implements MsnList {

    /**
     * The values 1, 2, 4, 8 and 16 are distinct powers of two, so each list owns one bit.
     */
    public static final ContactListType FORWARD = new ContactListType(1, "FL", "Forward List");
    public static final ContactListType ALLOW = new ContactListType(2, "AL", "Allow List");
    public static final ContactListType BLOCK = new ContactListType(4, "BL", "Block List");
    public static final ContactListType REVERSE = new ContactListType(8, "RL", "Reverse List");
    public static final ContactListType PENDING = new ContactListType(16, "PL", "Pending List");

    /**
     * Declared over MsnList, but only the five ContactListType constants are put in, which lets
     * fromCode cast the result back.
     */
    private static Map<String, MsnList> BY_NAME = new HashMap<String, MsnList>();

    // the map is filled through its raw type
    static {
        ((Map) BY_NAME).put(FORWARD.getCode().toUpperCase(), FORWARD);
        ((Map) BY_NAME).put(ALLOW.getCode().toUpperCase(), ALLOW);
        ((Map) BY_NAME).put(BLOCK.getCode().toUpperCase(), BLOCK);
        ((Map) BY_NAME).put(REVERSE.getCode().toUpperCase(), REVERSE);
        ((Map) BY_NAME).put(PENDING.getCode().toUpperCase(), PENDING);
    }

    /**
     * Lookup ignores case because both keys and argument are upper-cased: "fl" finds FORWARD; null
     * or an unknown code gives null.
     */
    public static ContactListType fromCode(String code) {
        return code == null ? null : (ContactListType) BY_NAME.get(code.toUpperCase());
    }

    private int value;
    private String code;
    private String label;

    private ContactListType(int value, String code, String label) {
        this.value = value;
        this.code = code;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // FORWARD prints as FL<Forward List>.
        return code + '<' + label + '>';
    }
}
