/*
 * Declares only read operations over users: a count, lookup by uid, the list kinds, uids per list,
 * a uid-to-user map, and the users in one group.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionContainer;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public interface UserDirectory
{
    int getUserCount();

    EIMUser getUser(UidUser uid) throws NullPointerException;

    Set<ContactListType> getUidLists();

    Set getUidsInList(ContactListType list) throws NullPointerException;

    Map<UidUser, EIMUser> getUserMap();

    Enumeration getUsersInGroup(ContactListType list, UidGroup group)
            throws EIMExceptionContainer, NullPointerException;
}
