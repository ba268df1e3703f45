/*
 * Implements EIMSession on top of one EIMStorageData, so session queries and contact-list edits
 * are answered from storage. Most methods reject a null argument with a NullPointerException
 * naming it, then delegate one call to storageData. The owner uid is resolved once, at
 * construction. The only per-user state kept here is the set of users with requested details:
 * removeUser fills it, getUser and isUserOnline read it, and clear empties it. getGroupMap and
 * getGroupInfo build snapshots from repeated storage reads. Contact-list changes are traced only
 * when the LogCLDetails tag is on.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.EIMSession;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMMonitor;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.storage.EIMStorageData;
import com.zalrelix.eim.util.bimap.BidirectionalRelation;
import com.zalrelix.eim.util.bimap.OrderingCollectionFactory;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class EIMStorageDataWrapper implements EIMSession {
    /**
     * Timing monitor consulted by getUser; when it is disabled, the clock is not read.
     */
    private static final EIMMonitor logger = EIMMonitor.getInstance();

    /**
     * Read once when the class is loaded, so changing the LogCLDetails tag later does not affect
     * running instances.
     */
    static final boolean logCLDetails = EIMLogger.getInstance().getTagFlag("LogCLDetails", false);
    /**
     * Shared by getGroupMap and getGroupInfo to create the maps behind their results.
     */
    private static final OrderingCollectionFactory mapFactory = new OrderingCollectionFactory(true);
    private final static boolean useCache = true;

    private IEIMFactoryObject factoryObject;
    private UidUser uidOwner;
    private boolean detailsReceived = false;
    /**
     * Holds the uids passed to removeUser. getUser marks the users found here as having details
     * received, isUserOnline reports membership, and only clear empties it.
     */
    private Set<UidUser> usersWithRequestedDetails = new HashSet(5) ;

    private EIMStorageData storageData ;

    /**
     * Both arguments are checked before any use. The owner uid is built once from the storage's
     * client identify through the factory and is never recomputed, so getOwnUid keeps returning it
     * even if the owner name in storage later changes.
     */
    EIMStorageDataWrapper(EIMStorageData storageData, IEIMFactoryObject factoryObject) {

        if (null == storageData)
            throw new NullPointerException("storageData");

        if (null == factoryObject)
        {
            throw new NullPointerException("factoryObject");
        }

        this.storageData = storageData;
        this.factoryObject = factoryObject;
        uidOwner = factoryObject.createUidUser(storageData.getClientIdentify().getNameOwner());
    }


    public final void clear()
    {
        // The local set is emptied first, so requests recorded before the reset do not carry over
        // into the reinitialized storage.
        usersWithRequestedDetails.clear();
        storageData.initialize();
        // an update with no list empties the owner's groups and contacts, which another client of the
        // account may have left in a shared storage
        addListener(new AddressBookModel());
    }

    public UidUser getOwnUid()
    {
        return uidOwner;
    }

    public boolean isInContactList(UidUser uidUser)
    {
        if (null == uidUser)
            throw new NullPointerException("uidUser");

        return uidUser.equals(uidOwner);
    }

    public String getLoginName() {
        return storageData.getOwnerDetails().getNameDisplay();
    }



    public EIMDetailsUser getOwnDetails() {

        return storageData.getOwnerDetails();
    }

    public Object getProperty(String strProperty) {
        return storageData.getOwnerDetail(strProperty);
    }

    public EIMState getState() {
        return storageData.getOwnerState();
    }

    public EIMStatus getStatus()
    {
        return storageData.getOwnerStatus();
    }

    public void setState(EIMState eimState) {
        storageData.setOwnerState(eimState);
    }

    /**
     * Reads the stored owner status, applies the argument's state to it through setState, writes
     * it back and returns that merged object rather than the argument.
     */
    public EIMStatus setStatus(EIMStatus eimStatus)
    {
        EIMStatus status = getStatus() ;
        status.setState(eimStatus);
        storageData.setOwnerStatus(status);
        return status;
    }

    public void updateOwnDetails(EIMDetailsUser details, int flags) {
        storageData.changeOwnerDetails(details, flags);
    }

    public void disconnect() {
        detailsReceived = true;
    }

    public boolean isConnected() {
        return detailsReceived;
    }

    public void setPicture(EIMPictureAttributes pictureAttributes) {
        storageData.setOwnerPictureAttributes(pictureAttributes);
    }

    public EIMPictureAttributes getPicture() {
        return storageData.getOwnerPictureAttributes();
    }

    public final boolean isBlocked(UidUser uid) {
        if (null == uid)
            throw new NullPointerException("uidUser");

        return storageData.hasUser(uid);
    }

    public final boolean containsUser(ContactListType list, UidUser uid) {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uid)
            throw new NullPointerException("uidUser");

        return storageData.hasUser(list, uid);
    }

    public final boolean containsEntry(ContactListType list, UidGroup uid) {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uid)
            throw new NullPointerException("uidGroup");

        return storageData.hasGroup(list, uid);
    }

    public final UidGroup createGroup(ContactListType list, String name) throws EIMExceptionContainer {
        if (null == list)
            throw new NullPointerException("list");

        if (null == name)
            throw new NullPointerException("nameGroup");

        return storageData.getGroupByName(list, name);
    }


    public UidGroup findGroup(ContactListType eimListType, String groupName) throws EIMExceptionContainer
    {
        if (null == eimListType)
            throw new NullPointerException("list");
        if (null == groupName)
            throw new NullPointerException("nameAlternative");

        return storageData.getUidGroupByNameAlternative(eimListType, groupName);
    }

    public final boolean containsUserInGroup(ContactListType list, UidUser uidUser, UidGroup uidGroup) {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidUser)
            throw new NullPointerException("uidUser");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        return storageData.hasRelation(list, uidUser, uidGroup);
    }

    /**
     * A storage failure here is logged and not rethrown, so callers such as clear never see
     * EIMExceptionContainer and cannot tell whether the update applied.
     */
    public void addListener(AddressBookModel model)
    {
        try {
            storageData.contactListUpdate(model);
        } catch (EIMExceptionContainer eimExceptionContainer)
        {
            EIMLogger.getInstance().traceErrWithError(EIMLogger.LogModule.CONTACT_LIST, "Error updating contact list in database", eimExceptionContainer);
        }
    }

    public final void addUser(ContactListType listType, EIMUser eimUser, UidGroup uidGroup) throws EIMExceptionContainer {

        if (null == listType)
            throw new NullPointerException("list");

        if (null == eimUser)
            throw new NullPointerException("user");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        // Logging happens after validation but before any change, so a logged add may still fail
        // in storage.
        if (logCLDetails)
            logContactListChange("Add user " + eimUser + " in group " + uidGroup);

        // If the user's details were already received, removeUser first records the uid in the
        // local set. It only adds to the set, so later getUser calls for that uid mark the details
        // as received.
        if (eimUser.areDetailsReceived())
            removeUser(eimUser.getUid());

        storageData.addUser(listType, eimUser, uidGroup);
    }

    /**
     * Leaves storage untouched: the uid is only added to usersWithRequestedDetails, and adding the
     * same uid twice has no further effect.
     */
    public final void removeUser(UidUser uidUser) throws EIMExceptionContainer {

        if (null == uidUser)
            throw new NullPointerException("uidUser");

        if (logCLDetails)
            logContactListChange("Updated user's details requested once");

        ((Set) usersWithRequestedDetails).add(uidUser);
    }

    public final EIMStatus setUserStatus(UidUser uidUser, EIMStatus eimStatus) throws EIMExceptionContainer
    {
        if (null == uidUser)
            throw new NullPointerException("uidUser");

        // Uses the same read, merge and write-back as setStatus, keyed by the user. The log line
        // comes before the write, so it appears even if storing then throws.
        EIMStatus status = storageData.getUserStatus(uidUser) ;
        status.setState(eimStatus);

        if (logCLDetails)
            logContactListChange("Updated status for user : " + uidUser);

        storageData.setUserStatus(uidUser, status);
        return status;
    }

    public final void setUserDetails(UidUser uidUser, EIMDetailsUser detailsUser, int flags) throws EIMExceptionContainer
    {
        if (null == uidUser)
            throw new NullPointerException("uidUser");

        storageData.changeUserDetails(uidUser, detailsUser, flags);

        if (logCLDetails)
            logContactListChange("Updated details for user : " + uidUser);
    }

    public void setUserPicture(UidUser uidUser, EIMPictureAttributes pictureAttributes) throws EIMExceptionContainer {
        if (null == uidUser)
            throw new NullPointerException("uidUser");

        storageData.setUserPictureAttributes(uidUser, pictureAttributes);
    }

    public final void moveUser(ContactListType list, UidUser uidUser, UidGroup uidGroup) throws EIMExceptionContainer
    {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidUser)
            throw new NullPointerException("uidUser");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        if (logCLDetails)
            logContactListChange("Bind user " + uidUser + " in group " + uidGroup);

        storageData.bindUser(list, uidUser, uidGroup);
    }

    public final void addUserToGroup(ContactListType list, UidUser uidUser, UidGroup uidGroup) throws EIMExceptionContainer {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidUser)
            throw new NullPointerException("uidUser");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        if (logCLDetails)
            logContactListChange("Unbind user " + uidUser + " from group " + uidGroup);

        storageData.unbindUser(list, uidUser, uidGroup);
    }

    public final void addGroup(ContactListType list, UidGroup uidGroup) throws EIMExceptionContainer {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        // Storage is written before logging, so no log line appears when addGroup throws.
        storageData.addGroup(list, uidGroup);

        if (logCLDetails)
            logContactListChange("Add group: " + uidGroup);
    }

    public final void removeGroup(ContactListType list, UidGroup uidGroup) throws EIMExceptionContainer {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        // The default group is refused with IllegalArgumentException before storage is touched.
        if (uidGroup.isDefaultGroup())
            throw new IllegalArgumentException("Cannot remove default group!");

        storageData.removeGroup(list, uidGroup);

        if (logCLDetails)
            logContactListChange("Remove group: " + uidGroup);
    }

    public final void renameGroup(ContactListType list, UidGroup uidGroup, UidGroup uidGroupNew) throws EIMExceptionContainer {
        if (null == list)
            throw new NullPointerException("list");

        // The new uid is null-checked before the old one, so a call with both null reports
        // uidGroupNew.
        if (null == uidGroupNew)
            throw new NullPointerException("uidGroupNew");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        if (uidGroup.isDefaultGroup())
            throw new IllegalArgumentException("Cannot replace default group!");

        storageData.replaceGroup(list, uidGroup, uidGroupNew);
        if (logCLDetails)
            logContactListChange("Replace group: " + uidGroup + " to " + uidGroupNew);
    }

    public final int getGroupSize(ContactListType eimListType)
    {
        if (null == eimListType)
            throw new NullPointerException("list");

        return storageData.getCountGroup(eimListType);
    }

    public final int getUserIndex(ContactListType list, UidUser uidUser) throws EIMExceptionContainer
    {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidUser)
            throw new NullPointerException("uidUser");

        return storageData.getCountGroup(list, uidUser);
    }

    public final Set getGroupUsers(ContactListType list)
    {
        if (null == list)
            throw new NullPointerException("list");

        return storageData.getListUidGroup(list);
    }

    public final Set getMembers(ContactListType list, UidUser uid) throws EIMExceptionContainer
    {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uid)
            throw new NullPointerException("uidUser");

        return storageData.getListUidGroup(list, uid);
    }

    /**
     * Returns storage's stored instance for the given uid; getUser performs the same resolution
     * before its lookup.
     */
    public UidUser resolveUid(UidUser strUid) throws EIMExceptionContainer
    {
        return storageData.getStoredUidUser(strUid);
    }

    public UidUser lookupUser(String fieldId, Object userDetail) throws EIMExceptionContainer
    {
        return storageData.getUidUserByDetail(fieldId, userDetail);
    }

    public final EIMUser getUser(UidUser uid) throws EIMExceptionContainer {

        if (null == uid)
            throw new NullPointerException("uidUser");

        // start stays 0 when monitoring is off, and the elapsed time is computed only under the
        // same check, so that zero is never used.
        long start = logger.isEnabled() ? System.currentTimeMillis() : 0L;

        // Replacing the argument with storage's own uid means the set lookup and the monitor
        // record both use the stored uid, not the caller's.
        uid = storageData.getStoredUidUser(uid);
        EIMUser user = storageData.getUser(uid);

        // Only this session-local set triggers the marking; users not in it are returned as
        // storage built them.
        if (usersWithRequestedDetails.contains(uid))
            user.setDetailsReceived();

        if (logger.isEnabled())
            logger.onCall(storageData.getClientIdentify(), "GetUser", uid.getName(), (System.currentTimeMillis() - start));

        return user;
    }

    public final EIMDetailsUser getUserDetails(UidUser uid) throws EIMExceptionContainer {
        return storageData.getUserDetails(uid);
    }

    public final Object getUserProperty(UidUser uid, String strProperty) throws EIMExceptionContainer {
        return storageData.getUserDetail(uid, strProperty);
    }

    public final EIMState getUserState(UidUser uid) throws EIMExceptionContainer
    {
        return storageData.getUserState(uid);
    }

    public final String getUserName(UidUser uid) throws EIMExceptionContainer
    {
        return storageData.getUserStatusMessage(uid);
    }

    public Date getLastOnline(UidUser uid) throws EIMExceptionContainer
    {
        return storageData.getUserSignOnTimeStamp(uid);
    }

    public Date getLastStatusChange(UidUser uid) throws EIMExceptionContainer {
        return storageData.getUserStatusTimeStamp(uid);
    }

    public Date getLastActivity(UidUser uid) throws EIMExceptionContainer {
        return storageData.getUserIdleTimeStamp(uid);
    }

    public boolean isUserOnline(UidUser uid) {
        return usersWithRequestedDetails.contains(uid);
    }

    public EIMPictureAttributes getUserPicture(UidUser uid) throws EIMExceptionContainer {
        return storageData.getUserPictureAttributes(uid);
    }

    public final int getUserCount(ContactListType list) throws NullPointerException {
        if (null == list)
            throw new NullPointerException("list");

        return storageData.getCountContact(list);
    }

    public final int getContactCount() {
        return storageData.getCountUser();
    }

    public final int getEntryCount(ContactListType list, UidGroup uidGroup) throws NullPointerException, EIMExceptionContainer {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        return storageData.getCountUser(list, uidGroup);
    }

    public final Set<UidUser> getAllUids() {
        return storageData.getListUidUser();
    }

    public final Set getEntries(ContactListType list) {
        if (null == list)
            throw new NullPointerException("list");

        return storageData.getListUidUser(list);
    }

    public final Set getEntriesIn(ContactListType list, UidGroup uidGroup) throws NullPointerException, EIMExceptionContainer {
        if (null == list)
            throw new NullPointerException("list");

        if (null == uidGroup)
            throw new NullPointerException("uidGroup");

        return storageData.getListUidUser(list, uidGroup);
    }

    /**
     * Maps every uid in the list to its user. Each user is fetched through getUser, so
     * details-received marking and monitoring apply per entry. Example: a list holding uids a and
     * b gives a two-entry map after two getUser calls.
     */
    public Map getGroupMap(ContactListType list) {
        if (null == list)
            throw new NullPointerException("list");

        try {
            Set set = getEntries(list);
            // The map is sized to the entry count read at the start, and entries are put in the
            // set's iteration order.
            Map map = mapFactory.newMap(set.size());
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                UidUser uidUser = (UidUser) iterator.next();
                map.put(uidUser, getUser(uidUser));
            }

            return map;
        } catch (EIMExceptionContainer exception) {
            // A storage failure part way through is rethrown as an unchecked
            // ConcurrentModificationException. No partial map is returned, and callers need not
            // declare EIMExceptionContainer.
            throw new ConcurrentModificationException("Users are modified while queried");
        }
    }

    /**
     * Builds a group-to-user relation for the list by walking each group and adding one pair per
     * member; a group with no members adds no pair. Example: group A holding u1 and u2 and an
     * empty group B give the pairs (A,u1) and (A,u2) and nothing for B.
     */
    public Relation getGroupInfo(ContactListType list) {
        if (null == list)
            throw new NullPointerException("list");

        try {
            Relation<UidGroup, UidUser> relation = new BidirectionalRelation<UidGroup, UidUser>(mapFactory, false);

            Iterator iterGroup = getGroupUsers(list).iterator();

            while (iterGroup.hasNext()) {
                UidGroup uidGroup = (UidGroup)iterGroup.next();

                Iterator iterUser = getEntriesIn(list, uidGroup).iterator();

                while (iterUser.hasNext())
                {
                    UidUser uidUser = (UidUser) iterUser.next();

                    relation.add(uidGroup, uidUser);
                }
            }

            return relation;
        } catch (EIMExceptionContainer exception) {
            // Same conversion as in getGroupMap: a failure reading any group's members aborts the
            // whole relation.
            throw new ConcurrentModificationException("Users are modified while queried");
        }
    }

    public String toString() {
        return "EIMStorageDataWrapper{" +
                "uidOwner=" + uidOwner +
                ", storageData=" + storageData +
                '}';
    }

    /**
     * Rechecks logCLDetails so that direct calls also respect the tag. Callers test it too, so
     * message strings are not built when tracing is off.
     */
    private static void logContactListChange(String strLogMessage)
    {
        if (logCLDetails)
        {
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.CONTACT_LIST, strLogMessage);
        }

    }
}
