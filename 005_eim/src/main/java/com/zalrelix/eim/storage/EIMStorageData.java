/*
 * Defines the per-client store contract: the owner's own details, status, state, timestamps and
 * picture attributes; the contact lists of users, groups and user-group relations; and lookups and
 * counts over them. Subclasses reach the client identity and object factory through the protected
 * fields set in the constructor. Methods that change contacts or read a given user declare
 * EIMExceptionContainer. The owner accessors, the has-checks and the per-list counts and sets
 * declare no checked exception, so callers handle failures differently for the two groups.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UserDirectory;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMPictureAttributes;

import java.util.Date;
import java.util.Set;

public abstract class EIMStorageData
{
    protected final EIMClientIdent   clientIdentify;
    protected final IEIMFactoryObject factory;

    /**
     * Stores both references as given, with no null check.
     */
    protected EIMStorageData(EIMClientIdent clientIdentify, IEIMFactoryObject factory)
    {
        this.clientIdentify = clientIdentify;
        this.factory        = factory;
    }

    /**
     * Declares only the unchecked IllegalStateException, so a failed initialization reaches
     * callers who have no throws clause to handle it.
     */
    public abstract void initialize() throws IllegalStateException;

    public EIMClientIdent getClientIdentify()
    {
        return clientIdentify;
    }

    public abstract EIMDetailsUser         getOwnerDetails();
    public abstract Object                 getOwnerDetail(String uidDetail);
    public abstract EIMStatus              getOwnerStatus();
    public abstract EIMState               getOwnerState();
    public abstract String                 getOwnerStatusMessage();
    public abstract Date                   getOwnerSignOnTimeStamp();
    public abstract Date                   getOwnerStatusTimeStamp();
    public abstract Date                   getOwnerIdleTimeStamp();
    public abstract void                   setOwnerState(EIMState state);
    public abstract void                   setOwnerStatus(EIMStatus status);
    /**
     * The int mask travels with the details; how its bits select fields is left to each
     * implementation, and changeUserDetails takes the same pair for a stored user.
     */
    public abstract void                   changeOwnerDetails(EIMDetailsUser details, int mask);
    public abstract void                   setOwnerPictureAttributes(EIMPictureAttributes attributesPicture);
    public abstract EIMPictureAttributes   getOwnerPictureAttributes();

    /**
     * One overload checks for a user across the whole store and the other within one contact list;
     * hasRelation asks whether a user and a group are linked in a list.
     */
    public abstract boolean                hasUser(UidUser uidUser);
    public abstract boolean                hasUser(ContactListType contactList, UidUser uidUser);
    public abstract boolean                hasGroup(ContactListType contactList, UidGroup uidGroup);
    public abstract boolean                hasRelation(ContactListType contactList, UidUser uidUser, UidGroup uidGroup);

    public abstract void                   contactListUpdate(UserDirectory update) throws EIMExceptionContainer;
    public abstract void                   addUser(ContactListType contactList, EIMUser user, UidGroup uidGroup) throws EIMExceptionContainer;
    public abstract void                   setUserStatus(UidUser uidUser, EIMStatus status) throws EIMExceptionContainer;
    public abstract void                   changeUserDetails(UidUser uidStore, EIMDetailsUser details, int mask) throws EIMExceptionContainer;
    public abstract void                   setUserPictureAttributes(UidUser uidUser, EIMPictureAttributes attributes) throws EIMExceptionContainer;
    /**
     * bindUser and unbindUser add or remove a user-group link in one list, apart from addUser,
     * which takes the group when the user is added.
     */
    public abstract void                   bindUser(ContactListType contactList, UidUser uidUser, UidGroup uidGroup) throws EIMExceptionContainer;
    public abstract void                   unbindUser(ContactListType contactList, UidUser uidUser, UidGroup uidGroup) throws EIMExceptionContainer;
    public abstract void                   addGroup(ContactListType contactList, UidGroup uidGroup) throws EIMExceptionContainer;
    public abstract void                   removeGroup(ContactListType contactList, UidGroup uidGroup) throws EIMExceptionContainer;
    /**
     * Takes the old and the new group id in one call, rather than removeGroup followed by
     * addGroup.
     */
    public abstract void                   replaceGroup(ContactListType contactList, UidGroup uidGroup, UidGroup uidGroupNew) throws EIMExceptionContainer;

    public abstract UidGroup                  getGroupByName(ContactListType contactList, String name) throws EIMExceptionContainer;
    /**
     * Takes a generic name instead of the exact name that getGroupByName uses; both return a
     * UidGroup.
     */
    public abstract UidGroup                  getUidGroupByNameAlternative(ContactListType contactList, String nameGeneric) throws EIMExceptionContainer;
    public abstract int                      getCountGroup(ContactListType contactList);
    public abstract int                      getCountGroup(ContactListType contactList, UidUser uidUser) throws EIMExceptionContainer;

    /**
     * Raw Set: the element type is not declared here, unlike getListUidUser(), which returns
     * Set<UidUser>.
     */
    public abstract Set                      getListUidGroup(ContactListType contactList);
    public abstract Set                      getListUidGroup(ContactListType contactList, UidUser uidUser) throws EIMExceptionContainer;

    /**
     * Maps a caller's UidUser to the form held in storage; getUidUserByDetail instead finds a user
     * from one detail id and its value.
     */
    public abstract UidUser getStoredUidUser(UidUser uidUser) throws EIMExceptionContainer;
    public abstract EIMUser getUser(UidUser uidUser) throws EIMExceptionContainer;
    public abstract UidUser                             getUidUserByDetail(String uidDetail, Object valueDetail) throws EIMExceptionContainer;
    public abstract EIMDetailsUser                      getUserDetails(UidUser uidUser) throws EIMExceptionContainer;
    public abstract Object                              getUserDetail(UidUser uidUser, String uidDetail) throws EIMExceptionContainer;
    public abstract EIMState                            getUserState(UidUser uidUser) throws EIMExceptionContainer;
    public abstract String                              getUserStatusMessage(UidUser uidUser) throws EIMExceptionContainer;
    public abstract Date                                getUserSignOnTimeStamp(UidUser uidUser) throws EIMExceptionContainer;
    public abstract Date                                getUserStatusTimeStamp(UidUser uidUser) throws EIMExceptionContainer;
    public abstract Date                                getUserIdleTimeStamp(UidUser uidUser) throws EIMExceptionContainer;
    public abstract EIMStatus                           getUserStatus(UidUser uidUser) throws EIMExceptionContainer;
    public abstract EIMPictureAttributes                getUserPictureAttributes(UidUser uidUser) throws EIMExceptionContainer;

    /**
     * getCountUser() takes no list, while getCountUser(list, group) may throw
     * EIMExceptionContainer. This matches the group-scoped getListUidUser, which also lists
     * NullPointerException in its throws clause.
     */
    public abstract int                      getCountContact(ContactListType contactList);
    public abstract int                      getCountUser();
    public abstract int                      getCountUser(ContactListType contactList, UidGroup uidContactGroup) throws EIMExceptionContainer;
    public abstract Set<UidUser>               getListUidUser();
    public abstract Set                      getListUidUser(ContactListType contactList);
    public abstract Set                      getListUidUser(ContactListType contactList, UidGroup uidContactGroup) throws NullPointerException, EIMExceptionContainer;
}
