/*
 * Operations that edit contact lists: adding, copying, moving and removing contacts, and adding,
 * removing and renaming groups, plus listener registration. Every edit takes the integer list id
 * first, returns a boolean and declares the same four exceptions.
 */
package com.zalrelix.eim.contactlist;

import com.zalrelix.eim.model.exception.EIMException;

public interface IEIMManipulatorContactList {
    void addListener(IEIMListenerContactList listener)
            throws NullPointerException;
    void removeListener(IEIMListenerContactList listener)
            throws NullPointerException;
    /* Throws exception:
     * - NullPointerException: (`uidUser`==null)
     *   or (`uidGroupTo`==null)
     * - IllegalArgumentException: uidList is invalid
     * - IllegalStateException: `uidUser` can't be added to `uidList`
     * - EIMException: `uidUser` is already in the `uidList`
     */
    boolean addContactToList(int uidList, String uidUser, String uidGroupTo, String nickname)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMException;

    /**
     * Same as the four-argument add but with an extra comment string, and it declares the same
     * exceptions.
     */
    boolean addContactToList(int uidList, String uidUser, String uidGroupTo, String nickname, String comment)
            throws NullPointerException, IllegalArgumentException,
            IllegalStateException,
            EIMException;


    /**
     * Takes only a target group, unlike move, which also names the source.
     */
    boolean copyContact(int uidList, String uidUser, String uidGroupTo)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMException;
    /**
     * The source group comes before the target here, the reverse of the order in the move event's
     * constructor, so the arguments must be swapped when building one.
     */
    boolean moveContact(
                int uidList, String uidUser
              , String uidGroupFrom, String uidGroupTo)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMException;
    boolean removeContact(int uidList, String uidUser, String uidGroupFrom)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMException;
    boolean addGroup(int uidList, String uidGroup)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMException;
    boolean removeGroup(int uidList, String uidGroup)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMException;
    /**
     * The third argument is the new group uid, matching the rename event's uidGroupNew.
     */
    boolean renameGroup(int uidList, String uidGroup, String uidGroupNew)
            throws NullPointerException, IllegalArgumentException,
                   IllegalStateException,
                   EIMException;
}
