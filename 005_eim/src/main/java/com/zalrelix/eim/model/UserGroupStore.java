package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMSession;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Holds the owner's user and the contact list data: the known users, the
 * groups of each contact list type and the relations between groups and
 * users.
 * </p>
 * <p>
 * The operations in this store do only formal checks (is user in list, ...)
 * and fail with checked exceptions.
 * </p>
 */
final class UserGroupStore implements EIMSession {

        /**
         * Address book data: the users by uid and, per list type, the group set and the group-user
         * relation. addListener replaces it as a whole.
         */
        private AddressBookModel data;
        /**
         * The owner's user, kept in its own field. The owner's getters and setters act on this
         * object rather than on an entry in data.
         */
        private EIMUser user = null;

        UserGroupStore(final UidUser uidOwner,
                final IEIMFactoryObject factoryObject) {
                // Rejected before the factory call, so the factory never receives a null uid.
                if (null == uidOwner) {
                        throw new NullPointerException("uidOwner");
                }
                // create the owner's user
                user = factoryObject.createUser(uidOwner);
                this.data = new AddressBookModel();
        }

        /**
         * Empties the address book model only. The owner's user, with its status and details, is
         * kept.
         */
        public final void clear() {
                data.clear();
        }

        /**
         * Throws code 1 when the user must exist but is missing, and code 2 when it must be absent
         * but is present. Existence means a key in the users map, whatever list or group binding
         * the user has.
         */
        final void checkUserExists(final UidUser uidUser,
                final boolean shouldExist)
                throws NullPointerException, EIMExceptionContainer {
                if (null == uidUser) {
                        throw new NullPointerException("uidUser");
                }
                final boolean exists =
                        data.getMutableUsers().containsKey(uidUser);
                if (shouldExist != exists) {
                        // 2: user already present, 1: user missing
                        throw new EIMExceptionContainer(
                                exists ? 2 : 1,
                                uidUser);
                }
        }

        /**
         * List membership means the user is bound to at least one group of that list type. This
         * uses the same codes 1 (missing) and 2 (present) as checkUserExists. A list type without
         * a relations entry makes rel null, and the call throws NullPointerException.
         */
        final void checkUserInList(final ContactListType ulType,
                final UidUser uidUser, final boolean shouldBeInList)
                throws NullPointerException, EIMExceptionContainer {
                if (null == uidUser) {
                        throw new NullPointerException("uidUser");
                }
                final Relation rel =
                        data.getRelationsByList().get(ulType);
                final boolean contains = rel.countSources(uidUser) > 0;
                if (shouldBeInList != contains) {
                        throw new EIMExceptionContainer(
                                contains ? 2 : 1,
                                uidUser);
                }
        }

        /**
         * Looks only in the group set of the list type, not at relations. Throws 11 when a
         * required group is missing and 12 when a group that must be absent is present. A list
         * type without a group set throws NullPointerException.
         */
        final void checkGroupInList(final ContactListType listType,
                final UidGroup uidGroup, final boolean shouldBeInList)
                throws NullPointerException, EIMExceptionContainer {
                if (null == uidGroup) {
                        throw new NullPointerException("uidGroup");
                }
                final Set<UidGroup> groups =
                        data.getGroupsByList().get(listType);
                final boolean contains = groups.contains(uidGroup);
                if (shouldBeInList != contains) {
                        // 12: group already present, 11: group missing
                        throw new EIMExceptionContainer(
                                contains ? 12 : 11,
                                uidGroup);
                }
        }

        /**
         * Checks the user and the group separately: the user against the whole users map, the
         * group against this list type. No binding between them is tested. With inGroup false,
         * both must be absent.
         */
        final void checkUserInGroup(final ContactListType listType,
                final UidUser uidUser, final UidGroup uidGroup,
                final boolean inGroup)
                throws NullPointerException, EIMExceptionContainer {
                checkUserExists(uidUser, inGroup);
                checkGroupInList(listType, uidGroup, inGroup);
        }

        /**
         * @param userUid
         *                the user.
         * @return true if user is associated to at least one group in any list,
         *         false otherwise.
         */
        private final boolean hasAnyRelation(final UidUser userUid) {
                // Scans every list type, so a binding in another list still counts. Callers use a
                // false result to drop the user from the users map.
                for (final Relation rel : data.getRelationsByList().values()) {
                        if (rel.countSources(userUid) > 0) {
                                return true;
                        }
                }
                return false;
        }

        // Local logic

        /**
         * Returns the owner's uid.
         *
         * @return owner of this contact list.
         */
        @Override
        public UidUser getOwnUid() {
                return user.getUid();
        }

        /**
         * Checks whether the given uid is the owner's uid.
         *
         * @param uid uid of the user
         * @return true if the uid is the owner's uid, false otherwise
         */
        @Override
        public boolean isInContactList(UidUser uid) {
                // True only for the owner's own uid; no contact in the model is consulted.
                if (null == uid) {
                        throw new NullPointerException("uidUser");
                }
                return uid.equals(user.getUid());
        }

        /**
         * Returns the owner's nickname.
         *
         * @return nickname of the owner.
         */
        @Override
        public String getLoginName() {
                return user.getNickname();
        }

        /**
         * Returns owner's details.
         *
         * @return owner's details
         */
        @Override
        public EIMDetailsUser getOwnDetails() {
                return user.getDetails();
        }

        /**
         * Returns a property of own details.
         *
         * @param name
         *                detail.
         * @return null if detail is missing, object otherwise.
         */
        @Override
        public Object getProperty(String name) {
                return user.getProp(name);
        }

        /**
         * Returns user's state.
         *
         * @return user's state.
         */
        @Override
        public EIMState getState() {
                return user.getStatus().getStateInt();
        }

        /**
         * Returns user's status.
         *
         * @return user's status.
         */
        @Override
        public EIMStatus getStatus() {
                return user.getStatus();
        }

        /**
         * Function to set state of the user
         *
         * @param state
         *                EIMState state type to set
         */
        @Override
        public void setState(EIMState state) {
                user.setStatus(state);
        }

        /**
         * Set user's status.
         *
         * @param status
         *                status of the user
         * @return the user's status after the update.
         */
        @Override
        public EIMStatus setStatus(EIMStatus status) {
                // Returns the status as the owner holds it after the update, not the argument.
                user.setStatus(status);
                return user.getStatus();
        }

        /**
         * Function to update details of user.
         *
         * @param details
         *                contact details of the user
         * @param hint
         *                hint passed on with the change
         */
        @Override
        public void updateOwnDetails(final EIMDetailsUser details,
                final int hint) {
                user.changeDetails(details, hint);
        }

        /**
         * Marks the owner's details as received.
         */
        @Override
        public void disconnect() {
                // Only sets the owner's details-received flag, which isConnected then reports.
                // Nothing else in the store changes.
                user.setDetailsReceived();
        }

        /**
         * Checks whether the owner's details were received.
         *
         * @return true if the details were received, false otherwise
         */
        @Override
        public boolean isConnected() {
                return user.areDetailsReceived();
        }

        /**
         * Sets picture information for the user.
         *
         * @param picture
         *                picture information to set for user.
         */
        @Override
        public void setPicture(final EIMPictureAttributes picture) {
                user.setPictureAttr(picture);
        }

        /**
         * Retrieves picture information on the user.
         *
         * @return picture information of the client.
         */
        @Override
        public EIMPictureAttributes getPicture() {
                return user.getPictureAttr();
        }

        // Tests

        /**
         * Tests whether the user is known to this store.
         *
         * @param uidUser
         *                the user.
         * @return true, if user is known, false otherwise.
         */
        public final boolean isBlocked(final UidUser uidUser) {
                // True for any uid in the users map, whatever list or group it is bound in.
                if (null == uidUser) {
                        throw new NullPointerException("uidUser");
                }
                return data.getMutableUsers().containsKey(uidUser);
        }

        /**
         * Test whether the user is a member of a group in given contact list
         * type.
         *
         * @param listType
         *                contact list type.
         * @param uidUser
         *                the user to be test.
         * @return true if the user is a member of a group, false otherwise.
         */
        public final boolean containsUser(final ContactListType listType,
                final UidUser uidUser) {
                // Membership in any group of the list type; one binding is enough.
                if (null == uidUser) {
                        throw new NullPointerException("uidUser");
                }
                final Relation rel =
                        data.getRelationsByList().get(listType);
                return rel.countSources(uidUser) > 0;
        }

        /**
         * Test whether a group exists with given uidGroup.
         *
         * @param listType
         *                contact list type.
         * @param uidGroup
         *                the unique id of the group.
         * @return true if such a group exists in given list type, false
         *         otherwise.
         */
        public final boolean containsEntry(final ContactListType listType,
                final UidGroup uidGroup) {
                // Unlike containsUser, there is no null check here. The result for a null group
                // depends on the group set.
                return data.getGroupsByList().get(listType).contains(uidGroup);
        }

        /**
         * Find the group in the given list type which has the given display
         * name.
         *
         * @param listType
         *                contact list type.
         * @param nameGroup
         *                the nameGroup of the group.
         * @return that group which is in the given list type and has this group
         *         name, null if the group doesn't exist.
         */
        private final UidGroup findGroupByName(final ContactListType listType,
                final String nameGroup) {
                // Returns the first group, in the set's iteration order, whose hasDisplayName
                // accepts the name. If several groups match, that order decides which one comes
                // back.
                if (null == nameGroup) {
                        throw new NullPointerException("nameGroup");
                }
                for (final UidGroup entry : data.getGroupsByList()
                        .get(listType)) {
                        if (entry.hasDisplayName(nameGroup)) {
                                return entry;
                        }
                }
                return null;
        }

        /**
         * Matches getNameAlternative with equals, where findGroupByName uses hasDisplayName. A
         * group whose alternative name is null makes this throw NullPointerException.
         */
        private final UidGroup findGroupByExactName(
                final ContactListType listType,
                final String nameGroup) {
                if (null == nameGroup) {
                        throw new NullPointerException("nameGroup");
                }
                for (final UidGroup entry : data.getGroupsByList()
                        .get(listType)) {
                        if (entry.getNameAlternative().equals(nameGroup)) {
                                return entry;
                        }
                }
                return null;
        }

        /**
         * Find the group with given display name in given list type.
         *
         * @param listType
         *                contact list type.
         * @param nameGroup
         *                the nameGroup of the group.
         * @return that group which is in the given list type and has this
         *         group name.
         * @throws EIMExceptionContainer
         *                 if no such group exists
         */
        public final UidGroup createGroup(final ContactListType listType,
                final String nameGroup) throws EIMExceptionContainer {
                // Looks up an existing group by display name; nothing is created. A miss throws
                // code 11 carrying the requested name rather than a group uid.
                UidGroup uidGroup = findGroupByName(listType, nameGroup);
                if (null == uidGroup) {
                        if (AddressBookModel.logCLDetails) {
                                // The concatenation calls toString, which in DEBUG mode dumps all
                                // users, groups and relations.
                                debugLog("Cannot find group " + nameGroup
                                        + ". Current content: " + this);
                        }
                        throw new EIMExceptionContainer(
                                11, nameGroup);
                }
                return uidGroup;
        }

        /**
         * Same as createGroup, but matches the exact alternative name.
         */
        public final UidGroup findGroup(final ContactListType listType,
                final String nameGroup)
                throws EIMExceptionContainer {
                UidGroup uidGroup = findGroupByExactName(listType, nameGroup);
                if (null == uidGroup) {
                        if (AddressBookModel.logCLDetails) {
                                debugLog("Cannot find group " + nameGroup
                                        + ". Current content: " + this);
                        }
                        throw new EIMExceptionContainer(
                                11, nameGroup);
                }
                return uidGroup;
        }

        /**
         * Test whether the user is a member of the given group in given list
         * type.
         *
         * @param listType
         *                contact list type.
         * @param uidUser
         *                the user to be test.
         * @param uidGroup
         *                the group.
         * @return true if the user is a member of the group, false otherwise.
         */
        public final boolean containsUserInGroup(
                final ContactListType listType,
                final UidUser uidUser,
                final UidGroup uidGroup) {
                // Any EIMExceptionContainer from requireRelated counts as not bound. Other
                // exceptions, such as a NullPointerException for a list type without a relation,
                // propagate.
                try {
                        // throws if the user is not bound to the group
                        data.getRelationsByList().get(listType)
                                .requireRelated(uidGroup,
                                        uidUser);
                        return true;
                } catch (final EIMExceptionContainer e) {
                        return false;
                }
        }

        // Modifications

        public void addListener(final AddressBookModel listener) {
                // Replaces the whole model. Users, groups and relations of the previous model are
                // no longer seen by any method here, and the owner field is untouched.
                data = listener;
        }

        /**
         * Adds a user to a list and binds it to a group.
         *
         * @param listType
         *                type of the contact list
         * @param entry
         *                the user to add
         * @param uidGroup
         *                group to which the user belongs
         */
        public final void addUser(final ContactListType listType,
                final EIMUser entry, final UidGroup uidGroup)
                throws EIMExceptionContainer {
                // user must be absent (else relation is wrong)
                checkUserInList(listType, entry.getUid(), false);
                // group must present (else relation is wrong)
                checkGroupInList(listType, uidGroup, true);
                // okay, now really add user
                data.addUser(listType, entry, uidGroup, false);
        }

        /**
         * Marks the details of a known user as received.
         *
         * @param uidUser
         *                the user
         */
        public final void removeUser(final UidUser uidUser)
                throws EIMExceptionContainer {
                // user must be present
                checkUserExists(uidUser, true);
                // This lookup repeats the existence check. A null here means the map changed
                // between containsKey and get, or holds null for the key, and is reported as a
                // concurrent modification.
                final EIMUser entry =
                        data.getMutableUsers()
                                .get(uidUser);
                if (null == entry) {
                        throw new ConcurrentModificationException(
                                "Update user " + uidUser);
                }
                // Only sets the user's details-received flag. The user stays in the users map and
                // in all its groups.
                entry.setDetailsReceived();
                if (AddressBookModel.logCLDetails) {
                        debugLog("Updated user's details requested once");
                }
        }

        /**
         * Checks whether the details of a known user were received.
         *
         * @param uidUser
         *                uid to look for
         * @return true if the user's details were received, false otherwise.
         * @throws EIMExceptionContainer
         */
        @Override
        public boolean isUserOnline(final UidUser uidUser)
                throws EIMExceptionContainer {
                // user must be present
                checkUserExists(uidUser, true);
                // Answers with the details-received flag that removeUser sets, not with the user's
                // status.
                final EIMUser entry =
                        data.getMutableUsers().get(uidUser);
                if (null == entry) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return entry.areDetailsReceived();
        }

        /**
         * Updates user status from the user list.
         *
         * @param uidUser
         *                uid to look for
         * @param status
         *                new EIMStatus for that user
         * @return users's status after the update.
         * @throws EIMExceptionContainer
         */
        @Override
        public final EIMStatus setUserStatus(final UidUser uidUser,
                final EIMStatus status)
                throws EIMExceptionContainer {
                // user must be present
                checkUserExists(uidUser, true);
                final EIMUser entry =
                        data.getMutableUsers()
                                .get(uidUser);
                if (null == entry) {
                        throw new ConcurrentModificationException(
                                "Update user " + uidUser);
                }
                // The return value is entry.getStatus() after the set, not the argument, so the
                // caller sees what setStatus kept.
                entry.setStatus(status);
                if (AddressBookModel.logCLDetails) {
                        debugLog("Updated status for user : " + entry);
                }
                return entry.getStatus();
        }

        /**
         * Updates details for a user in the user list.
         *
         * @param uidUser
         *                the user
         * @param details
         *                new details for the user
         * @param hint
         *                hint passed on with the change
         * @throws EIMExceptionContainer
         */
        @Override
        public final void setUserDetails(final UidUser uidUser,
                final EIMDetailsUser details,
                final int hint)
                throws EIMExceptionContainer {
                // user must be present
                checkUserExists(uidUser, true);
                final EIMUser entry =
                        data.getMutableUsers().get(uidUser);
                if (null == entry) {
                        throw new ConcurrentModificationException(
                                "Update user " + uidUser);
                }
                // Only this call in the class holds the entry's monitor. Other updates to the same
                // user, such as setUserStatus, run without it.
                synchronized (entry) {
                        entry.changeDetails(details, hint);
                }
                if (AddressBookModel.logCLDetails) {
                        debugLog("Updated details for user : " + entry);
                }
        }

        /**
         * Sets picture attributes for a user.
         *
         * @param uidUser
         *                the user
         * @param attrs
         *                new picture attributes for the user
         * @throws EIMExceptionContainer
         */
        @Override
        public void setUserPicture(final UidUser uidUser,
                final EIMPictureAttributes attrs)
                throws EIMExceptionContainer {
                // user must be present
                checkUserExists(uidUser, true);
                final EIMUser entry =
                        data.getMutableUsers()
                                .get(uidUser);
                if (null == entry) {
                        throw new ConcurrentModificationException(
                                "Update user picture attributes" + uidUser);
                }
                entry.setPictureAttr(attrs);
                if (AddressBookModel.logCLDetails) {
                        debugLog(
                                "Updated picture attributes for user : "
                                        + entry);
                }
        }

        /**
         * Binds an existing user to an existing group.
         *
         * @param listType
         *                contact list type.
         * @param uidUser
         *                the user to be bound.
         * @param uidGroup
         *                the group where user should belong to.
         * @throws EIMExceptionContainer
         */
        public final void moveUser(final ContactListType listType,
                final UidUser uidUser, final UidGroup uidGroup)
                throws EIMExceptionContainer {
                // The check requires the user to be known to the store and the group to be in this
                // list. It does not require the user to be in this list already, so a user known
                // only from another list can be bound here.
                if (AddressBookModel.logCLDetails) {
                        debugLog("Bind user " + uidUser + " in group "
                                + uidGroup);
                }
                // user and group should have been added
                checkUserInGroup(listType, uidUser, uidGroup, true);
                // action
                final Relation rel =
                        data.getRelationsByList().get(listType);
                // Adds a binding without removing others, so the user keeps any groups it already
                // had in this list.
                rel.add(uidGroup, uidUser);
        }

        /**
         * Removes a user from an existing group and removes the user when no
         * relation is left.
         *
         * @param listType
         *                contact list type.
         * @param uidUser
         *                the user to remove.
         * @param uidGroup
         *                the group of the user.
         * @throws EIMExceptionContainer
         */
        public final void addUserToGroup(final ContactListType listType,
                final UidUser uidUser, final UidGroup uidGroup)
                throws EIMExceptionContainer {
                // Unbinds the user from one group. The user is dropped from the users map only
                // when no binding is left in any list type.
                if (AddressBookModel.logCLDetails) {
                        debugLog("Unbind user " + uidUser + " from group "
                                + uidGroup);
                }
                // User should have been added, group should have been added
                checkUserInGroup(listType, uidUser, uidGroup, true);
                // action
                final Map<ContactListType, Relation<UidGroup, UidUser>> rels =
                        data.getRelationsByList();
                final Relation rel = rels.get(listType);
                // The checks before this do not confirm that this exact binding exists; remove2 is
                // called regardless.
                rel.remove(uidGroup, uidUser);
                // Checked after the unbind, so the binding just removed no longer counts.
                if (!hasAnyRelation(uidUser)) {
                        // Once removed, later getUser or checkUserExists calls for this uid fail
                        // with code 1.
                        data.getMutableUsers().remove(uidUser);
                        if (AddressBookModel.logCLDetails) {
                                debugLog(
                                        "Remove user " + uidUser
                                                + " because all relations are removed");
                        }
                }
        }

        /**
         * Adds a group to a list.
         *
         * @param listType
         *                contact list type.
         * @param uidGroup
         *                the group to add.
         * @throws EIMExceptionContainer
         */
        public final void addGroup(final ContactListType listType,
                final UidGroup uidGroup)
                throws EIMExceptionContainer {
                // group should not exist
                checkGroupInList(listType, uidGroup, false);
                // Reached only when the group is absent from this list type; a duplicate fails
                // above with code 12.
                data.addGroupEntry(listType, uidGroup);
        }

        /**
         * Removes a group from a contact list and all references to that group
         * from users.
         *
         * @param listType
         *                contact list type.
         * @param uidGroup
         *                the group to be removed.
         * @throws EIMExceptionContainer
         */
        public final void removeGroup(final ContactListType listType,
                final UidGroup uidGroup) throws EIMExceptionContainer {
                // group should present
                checkGroupInList(listType, uidGroup, true);
                // Tested after the presence check, so a missing default group reports code 11
                // instead. This exception is unchecked, unlike the store's formal failures.
                if (uidGroup.isDefaultGroup()) {
                        throw new IllegalArgumentException(
                                "Cannot remove default group!");
                }
                // A false result means the group left the set after the presence check.
                if (!data.getGroupsByList().get(listType).remove(uidGroup)) {
                        throw new ConcurrentModificationException(
                                "Unsynchronized group remove: " + uidGroup);
                }
                // remove all bindings to group
                final Relation rel =
                        data.getRelationsByList().get(listType);
                // Skipped for a group with no users, so removeAllFrom is only called when at least
                // one user is bound.
                if (0 < rel.countTargets(uidGroup)) {
                        final Set<UidUser> remove =
                                rel.removeAllFrom(uidGroup);
                        // The bindings to this group are already gone, so hasAnyRelation sees only
                        // the user's other groups in all lists.
                        for (final UidUser toRemove : remove) {
                                // remove user if orphan
                                if (!hasAnyRelation(toRemove)) {
                                        final EIMUser removed =
                                                data.getMutableUsers()
                                                        .remove(toRemove);
                                        // A bound user missing from the users map means the
                                        // relation and the users map disagree.
                                        if (null == removed) {
                                                throw new ConcurrentModificationException(
                                                        "Not existing user in relation "
                                                                + toRemove);
                                        } else if (AddressBookModel.logCLDetails) {
                                                debugLog(
                                                        "Remove user : "
                                                                + toRemove
                                                                + " when remove group "
                                                                + uidGroup);
                                        }
                                }
                        }
                }
                // Logged whether or not DEBUG is set, unlike the other messages here.
                debugLog("Remove group: " + uidGroup);
        }

        /**
         * Replaces an old group with a new group.
         *
         * @param listType
         *                contact list type.
         * @param uidGroup
         *                the old group.
         * @param newUidGroup
         *                the new group.
         * @throws EIMExceptionContainer
         */
        public final void renameGroup(final ContactListType listType,
                final UidGroup uidGroup, final UidGroup newUidGroup)
                throws EIMExceptionContainer {
                // old group should have been added
                checkGroupInList(listType, uidGroup, true);
                // When old and new are equal, the absence check is skipped because it would fail
                // on the old group itself. The steps below then remove and re-add the same group.
                if (!uidGroup.equals(newUidGroup)) {
                        // new group should not exist
                        checkGroupInList(listType, newUidGroup, false);
                }
                // replace name in existing groups
                final Set<UidGroup> groups =
                        data.getGroupsByList().get(listType);
                // Order: drop the old group, detach its users, add the new group, then rebind
                // those users to it.
                groups.remove(uidGroup);
                // get previous binding
                Set<UidUser> replaceUsers = null;
                final Relation rel =
                        data.getRelationsByList().get(listType);
                // Users are collected only when the old group has bindings. Otherwise replaceUsers
                // stays null and nothing is rebound.
                if (0 < rel.countTargets(uidGroup)) {
                        replaceUsers = rel.removeAllFrom(uidGroup);
                }
                groups.add(newUidGroup);
                // update binding
                if (null != replaceUsers) {
                        // Each user keeps its bindings to other groups; only the binding to the
                        // old group moves. For example, a user in groups A and B ends in B and C
                        // when A is renamed to C.
                        for (final UidUser uidUser : replaceUsers) {
                                rel.add(newUidGroup, uidUser);
                        }
                }
                if (AddressBookModel.logCLDetails) {
                        debugLog("Replace group: " + uidGroup + " to "
                                + newUidGroup);
                }
        }

        // Stats

        /**
         * Get the number of groups in the list with type listType.
         *
         * @param listType
         *                type of list.
         * @return number of groups in the list.
         */
        public final int getGroupSize(final ContactListType listType) {
                // No null check. A list type without a group set throws NullPointerException.
                return data.getGroupsByList()
                        .get(listType).size();
        }

        /**
         * Get the number of groups for given uidUser in the list with type
         * listType.
         *
         * @param listType
         *                type of list.
         * @param uidUser
         *                the user to be tested.
         * @return number of groups of the user in the list.
         */
        public final int getUserIndex(final ContactListType listType,
                final UidUser uidUser) throws EIMExceptionContainer {
                // Returns how many groups the user is bound to in this list, e.g. 2 for a user in
                // two groups. It is a count, not a position.
                checkUserInList(listType, uidUser, true);
                final Relation rel =
                        data.getRelationsByList().get(listType);
                final int result = rel.countSources(uidUser);
                // checkUserInList already required a count above zero, so the throw below is
                // reached only if the relation changed in between.
                if (0 < result) {
                        return result;
                }
                throw new IllegalStateException(
                        "No bindings for user " + uidUser);
        }

        // Getter/setter

        /**
         * Get the groups of given user.
         *
         * @param listType
         *                type of list.
         * @param uidUser
         *                the user to be tested.
         * @return unmodifiable set of groups of the user in the list.
         */
        public final Set getMembers(final ContactListType listType,
                final UidUser uidUser) throws EIMExceptionContainer {
                // Returns the groups the user is bound to in this list, not group members. Fails
                // with code 1 if the user has no binding in this list.
                checkUserInList(listType, uidUser, true);
                final Relation rel =
                        data.getRelationsByList().get(listType);
                // The wrapper blocks changes through the returned set but still reflects whatever
                // getSources returns.
                return Collections
                        .unmodifiableSet(rel.getSources(uidUser));
        }

        /**
         * Get the groups in the list with type listType.
         *
         * @param listType
         *                type of list.
         * @return unmodifiable set of group uids.
         */
        public final Set getGroupUsers(final ContactListType listType) {
                // Returns the group uids of the list, not users.
                final Set<UidGroup> result =
                        data.getGroupsByList().get(listType);
                // A read-only view over the live group set, so later addGroup, removeGroup and
                // renameGroup calls show up in it.
                return Collections.unmodifiableSet(result);
        }

        /**
         * Returns the uid of the stored user for the given uid.
         *
         * @param uidUser
         *                the other uid.
         * @return the uid of the stored user.
         */
        public final UidUser resolveUid(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                // The map lookup uses equals and hashCode. The uid returned is the one the stored
                // user reports, which need not be the same object as the argument.
                return user.getUid();
        }

        /**
         * Returns the first user who has a property set with key equal to
         * value.
         *
         * @param key
         *                property key
         * @param value
         *                property value
         * @return uid of the user with the property value.
         * @throws EIMExceptionContainer
         *                 if no user has the property value
         */
        public final UidUser lookupUser(final String key, final Object value)
                throws EIMExceptionContainer {
                // Users are scanned in map iteration order, and the first match wins.
                final Collection<EIMUser> users =
                        data.getMutableUsers().values();
                for (final EIMUser iter : users) {
                        final Object lookup = iter.getProp(key);
                        // value must not be null, since equals is called on it. A user without the
                        // property gives a null lookup and does not match.
                        if (value.equals(lookup)) {
                                return iter.getUid();
                        }
                }
                // Code 1, the same as a missing user, with the search terms as the payload instead
                // of a uid.
                throw new EIMExceptionContainer(
                        1,
                        "with key: " + key + " and value: " + value);
        }

        /**
         * Get the stored user for a uid.
         *
         * @param uidUser
         *                the uidUser.
         * @return the requested user.
         * @throws EIMExceptionContainer
         */
        public final EIMUser getUser(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser userResult =
                        data.getMutableUsers()
                                .get(uidUser);
                if (null == userResult) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                // This is the stored object itself, so changes made to it by the caller affect the
                // store.
                return userResult;
        }

        /**
         * Gets user's details.
         *
         * @param uidUser
         *                the user to query.
         * @return user's details.
         * @throws EIMExceptionContainer
         */
        @Override
        public EIMDetailsUser getUserDetails(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return user.getDetails();
        }

        /**
         * Gets user's property.
         *
         * @param uidUser
         *                the user to query.
         * @param name
         *                property to retrieve
         * @return null if detail is missing, object otherwise.
         * @throws EIMExceptionContainer
         */
        @Override
        public Object getUserProperty(final UidUser uidUser,
                final String name)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return user.getProp(name);
        }

        /**
         * Gets the state of a user.
         *
         * @param uidUser
         *                the user.
         * @return state of the user.
         * @throws EIMExceptionContainer
         */
        @Override
        public EIMState getUserState(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return user.getStatus().getStateInt();
        }

        /**
         * Gets user's free text message.
         *
         * @param uidUser
         *                the user to query.
         * @return user message, or null if there is none
         * @throws EIMExceptionContainer
         */
        @Override
        public String getUserName(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                // Returns the status message text, not a name; null when the status holds no
                // message.
                final StatusMessage message = user.getStatus().getMessage();
                return (message == null) ? null : message.getText();
        }

        /**
         * Gets user's last sign on time.
         *
         * @param uidUser
         *                the user to query.
         * @return time when user signed on
         * @throws EIMExceptionContainer
         */
        @Override
        public Date getLastOnline(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return user.getStatus().getTimeStampSignOn();
        }

        /**
         * Gets user's last status change time.
         *
         * @param uidUser
         *                the user to query.
         * @return time when user changed the status
         * @throws EIMExceptionContainer
         */
        @Override
        public Date getLastStatusChange(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return user.getStatus().getTimeStampStatus();
        }

        /**
         * Gets user's last idle time.
         *
         * @param uidUser
         *                the user to query.
         * @return time when user state was set to idle
         * @throws EIMExceptionContainer
         */
        @Override
        public Date getLastActivity(final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser user =
                        data.getMutableUsers().get(uidUser);
                if (null == user) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return user.getStatus().getTimeStampIdle();
        }

        /**
         * Gets picture attributes for a contact.
         *
         * @param uidUser
         *                the user
         * @return picture attributes for the user.
         * @throws EIMExceptionContainer
         */
        @Override
        public final EIMPictureAttributes getUserPicture(
                final UidUser uidUser)
                throws EIMExceptionContainer {
                checkUserExists(uidUser, true);
                final EIMUser entry =
                        data.getMutableUsers().get(uidUser);
                if (null == entry) {
                        throw new ConcurrentModificationException(
                                "Get user " + uidUser);
                }
                return entry.getPictureAttr();
        }

        /**
         * Get the number of users in the list with type listType.
         *
         * @param listType
         *                type of list.
         * @return number of users in the list.
         */
        public final int getUserCount(
                final ContactListType listType) throws NullPointerException {
                // This counter checks listType for null itself. A list type without a relation
                // entry still throws at get.
                if (null == listType) {
                        throw new NullPointerException("list");
                }
                return data.getRelationsByList().get(listType)
                        .size();
        }

        @Override
        public int getContactCount() {
                // Counts every user in the users map once, across all list types.
                return data.getMutableUsers().size();
        }

        /**
         * Get the number of users in the list with type listType which belong
         * to the given group.
         *
         * @param listType
         *                type of list.
         * @param uidGroup
         *                the group to be counted.
         * @return number of users in the list which belong to the group.
         */
        public final int getEntryCount(
                final ContactListType listType, final UidGroup uidGroup)
                throws NullPointerException, EIMExceptionContainer {
                // The group must be in the list, or code 11 is thrown. A group with no users gives
                // 0.
                checkGroupInList(listType, uidGroup, true);
                final Relation result =
                        data.getRelationsByList().get(listType);
                return result.countTargets(uidGroup);
        }

        /**
         * @return an unmodifiable set containing all uids
         */
        public final Set<UidUser> getAllUids() {
                // A read-only view of the live key set of the users map. It changes as users are
                // added or removed.
                return Collections.unmodifiableSet(
                        data.getMutableUsers().keySet());
        }

        /**
         * Returns all user uids of a list type.
         *
         * @param listType
         *                the list to be queried.
         * @return unmodifiable set of uidUser, which belong to the list.
         */
        public final Set getEntries(
                final ContactListType listType) {
                // A read-only wrapper around getRightValues of the list's relation.
                return Collections.unmodifiableSet(
                        data.getRelationsByList().get(listType)
                                .getRightValues());
        }

        /**
         * Returns the user uids that belong to a list of a type and to the
         * group.
         *
         * @param listType
         *                the list to be queried.
         * @param uidGroup
         *                the group to be queried.
         * @return set of user uids which belong to the group.
         */
        public final Set getEntriesIn(
                final ContactListType listType, final UidGroup uidGroup)
                throws NullPointerException, EIMExceptionContainer {
                checkGroupInList(listType, uidGroup, true);
                // Returned as getTargets gives it, without the read-only wrapper used by
                // getEntries.
                return data.getRelationsByList().get(listType)
                        .getTargets(uidGroup);
        }

        /**
         * Maps each user uid bound in this list to its stored user. A uid absent from the users
         * map maps to null, and the map is presized to the uid count.
         */
        @SuppressWarnings("unchecked")
        public Map getGroupMap(final ContactListType listType) {
                // get existing relations
                final Set uids =
                        data.getRelationsByList().get(listType)
                                .getRightValues();
                // set up result
                final Map result =
                        AddressBookModel.getFactory()
                                .newMap(uids.size());
                // Unchecked cast: every right value of the relation is taken to be a UidUser, and
                // any other type throws ClassCastException here.
                for (final UidUser uid : (Set<UidUser>) uids) {
                        result.put(uid, data.getMutableUsers().get(uid));
                }
                return result;
        }

        public Relation getGroupInfo(final ContactListType listType) {
                return data.getRelationsByList().get(listType)
                        .copy();
        }

        // Misc

        /**
         * @return dump the informational content in a string.
         */
        @Override
        public String toString() {
                // Full dump in DEBUG mode. createGroup and findGroup put this string into their
                // log messages.
                if (AddressBookModel.logCLDetails) {
                        return DbgEx.toString(
                                DbgEx.toString(this) + ": Users:",
                                data.getMutableUsers(), 0) + DbgEx
                                        .toString(
                                                "\nGroups=",
                                                data.getGroupsByList(),
                                                0)
                                + "\nRelation:" + data.getRelationsByList();
                } else {
                        // Assumes the group and relation maps hold entries for MAIN_TYPE,
                        // PERMIT_TYPE and DENY_TYPE; a missing one throws NullPointerException.
                        return DbgEx.toString(this) + ": Users="
                                + data.getMutableUsers().size() + "; CL Groups="
                                + data.getGroupsByList()
                                        .get(ContactListType.MAIN_TYPE)
                                        .size()
                                + "; PL Groups="
                                + data.getGroupsByList()
                                        .get(ContactListType.PERMIT_TYPE)
                                        .size()
                                + "; DL Groups="
                                + data.getGroupsByList()
                                        .get(ContactListType.DENY_TYPE)
                                        .size()
                                + "; CL Contacts="
                                + data.getRelationsByList()
                                        .get(ContactListType.MAIN_TYPE)
                                        .size()
                                + "; PL Contacts="
                                + data.getRelationsByList()
                                        .get(ContactListType.PERMIT_TYPE)
                                        .size()
                                + "; DL Contacts="
                                + data.getRelationsByList()
                                        .get(ContactListType.DENY_TYPE)
                                        .size();
                }
        }

        /**
         * Every message is prefixed with the owner's uid and a colon.
         */
        private void debugLog(final String message) {
                AddressBookModel
                        .logDebug(user.getUid() + ": " + message);
        }

}
