package com.zalrelix.eim.service.msn;

/**
 * The address part of a contact entry ("N=name@host"), read without its header: the name it
 * gives for a contact that has no friendly name of its own.
 */
public final class UserTypeInfo {

    private final String name;

    private UserTypeInfo(String name) {
        this.name = name;
    }

    /**
     * @return the entry, or null for a missing or empty code
     */
    public static UserTypeInfo fromCode(String code) {
        return code == null || code.length() == 0 ? null : new UserTypeInfo(code);
    }

    public String getName() {
        return name;
    }
}
