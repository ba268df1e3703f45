package com.zalrelix.eim.service.msn;

/**
 * One of the server-side contact lists, by its bit value and two-letter code.
 */
public interface MsnListType {
    MsnListType FORWARD = ContactListType.FORWARD;
    MsnListType ALLOW = ContactListType.ALLOW;
    MsnListType BLOCK = ContactListType.BLOCK;
    MsnListType REVERSE = ContactListType.REVERSE;
    MsnListType PENDING = ContactListType.PENDING;

    int getValue();

    String getCode();

    String getLabel();
}
