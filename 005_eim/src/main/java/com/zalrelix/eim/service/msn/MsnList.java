package com.zalrelix.eim.service.msn;

/**
 * A contact list kept by ContactListType; the list constants are those of MsnListType.
 */
public interface MsnList extends MsnListType {
}
