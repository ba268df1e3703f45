/*
 * Holds one contact-list snapshot: a user map keyed by uid and, for each of the MAIN, PERMIT and
 * DENY list types, a set of groups and a relation from group to user uids. The package-private
 * addUser keeps these in step: it registers the group in the list's set, links group to uid in
 * that list's relation, and stores the user once. getMutableUsers, getGroupsByList and
 * getRelationsByList hand out the live collections, so callers can edit them directly. getUserMap,
 * getUidLists and getUidsInList return read-only views. All collections come from one shared
 * OrderingCollectionFactory.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.util.bimap.BidirectionalRelation;
import com.zalrelix.eim.util.bimap.OrderingCollectionFactory;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public class AddressBookModel implements UserDirectory
{
    private static final EIMLogger logger = EIMLogger.getInstance();

    /**
     * Read once at class load from the logger's tag settings; it gates the debug tracing in
     * addGroupEntry, addUser and logDebug.
     */
    static final boolean logCLDetails = logger.getTagFlag("LogCLDetails", false);

    /**
     * Upper bound on stored users; the default 0, or any value not above zero, turns the limit
     * check in addUser off.
     */
    private static final int maxUsers = logger.getTagInt("MaxUsersInContactList", 0);

    private static final boolean disabled = false;

    private static final OrderingCollectionFactory factory = new OrderingCollectionFactory(true);

    /**
     * Each user is stored once here, however many groups or lists link to its uid.
     */
    private final Map<UidUser, EIMUser> users;

    private final Map<ContactListType, Set<UidGroup>> groupsByList;

    private final Map<ContactListType, Relation<UidGroup, UidUser>> relationsByList;

    public AddressBookModel()
    {
        this(16, 2);
    }

    /**
     * Only the three list types get a group set and a relation, so the maps return null for any
     * other key and methods that use the result with it throw NullPointerException. capacityGroups
     * sizes only the MAIN group set; PERMIT and DENY start at 1.
     */
    public AddressBookModel(int initialCapacity, int capacityGroups)
    {
        this.users = factory.newMap(initialCapacity);

        // Raw casts are used because ContactListType keys and UidGroup values go into maps
        // declared with EIMUid types.
        this.groupsByList = factory.newMap(3);
        ((Map) this.groupsByList).put(ContactListType.MAIN_TYPE, factory.newSet(capacityGroups));
        ((Map) this.groupsByList).put(ContactListType.PERMIT_TYPE, factory.newSet(1));
        ((Map) this.groupsByList).put(ContactListType.DENY_TYPE, factory.newSet(1));

        this.relationsByList = factory.newMap(3);
        ((Map) this.relationsByList).put(ContactListType.MAIN_TYPE, new BidirectionalRelation(factory, false));
        ((Map) this.relationsByList).put(ContactListType.PERMIT_TYPE, new BidirectionalRelation(factory, false));
        ((Map) this.relationsByList).put(ContactListType.DENY_TYPE, new BidirectionalRelation(factory, false));
    }

    /**
     * Empties the users and every group set and relation but keeps the three list keys, so the
     * model can be refilled in place.
     */
    final public void clear()
    {
        this.users.clear();

        for (final Set c : this.groupsByList.values())
            c.clear();

        for (final Relation r : this.relationsByList.values())
            r.clear();
    }

    /**
     * Returns the live map rather than a view; OwnerModel removes the owner's entry through it
     * before passing the model on.
     */
    final public Map<UidUser, EIMUser> getMutableUsers()
    {
        return this.users;
    }

    final public Map<ContactListType, Set<UidGroup>> getGroupsByList()
    {
        return this.groupsByList;
    }

    final public Map<ContactListType, Relation<UidGroup,UidUser>> getRelationsByList()
    {
        return this.relationsByList;
    }

    static OrderingCollectionFactory getFactory()
    {
        return factory;
    }

    final public void addGroupEntry(ContactListType uidList, UidGroup newGroup)
    {
        ((Set) this.groupsByList.get(uidList)).add(newGroup);

        if (AddressBookModel.logCLDetails)
            AddressBookModel.logDebug("EIMContainerCL: Add group: " + newGroup);
    }

    /**
     * Lenient form: a missing group is created, and a limit error is swallowed and traced only
     * when detailed logging is on, so the call gives no sign that the user was not added.
     */
    final public void addUser(ContactListType uidList, EIMUser user, UidGroup uidGroup)
    {
        try
        {
            this.addUser(uidList, user, uidGroup, true);
        }
        catch (EIMExceptionContainer e)
        {
            if (AddressBookModel.logCLDetails)
                AddressBookModel.logDebug("EIMContainerCL.addUser(): " + e.getMessage());
        }
    }

    /**
     * With bypassGroup false, a group not yet in the list raises error 11 instead of being
     * created.
     */
    final void addUser(ContactListType uidList, EIMUser user, UidGroup uidGroup, boolean bypassGroup)
    throws EIMExceptionContainer
    {
        if (AddressBookModel.logCLDetails)
            AddressBookModel.logDebug("EIMContainerCL: Add user " + user + " in group " + uidGroup);

        // The check counts the incoming user even if its uid is already stored: with a limit of
        // 100 and 100 users stored, 101 > 100 throws error 2.
        if (AddressBookModel.maxUsers > 0 && this.users.size() + 1 > AddressBookModel.maxUsers)
            throw new EIMExceptionContainer(2, "Count users runs out of limit="
                    + AddressBookModel.maxUsers);

        final Set groups = this.groupsByList.get(uidList);

        // check/add group to list
        if (false == groups.contains(uidGroup))
            if (bypassGroup)
                groups.add(uidGroup);
            else
                throw new EIMExceptionContainer(11, uidGroup);

        // add user relation
        final UidUser uid = user.getUid();

        ((Relation) this.relationsByList.get(uidList)).add(uidGroup, uid);

        // the user itself is stored only once, whatever its group relations
        if (false == this.users.containsKey(uid))
            ((Map) this.users).put(uid, user);
    }

    /**
     * Builds a debug dump: the users, then each list's group set, then for each relation every
     * group key with its target users. A group whose targets cannot be read is logged and left
     * without a user listing.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder(256);

        sb.append(DbgEx.toString("Users:", this.users, 0));

        sb.append("\nGroups:");

        for (final Map.Entry<ContactListType, Set<UidGroup>> e : this.groupsByList.entrySet())
            sb.append("\n\t").append(e.getKey()).append(":\n")
                    .append(DbgEx.toString(null, e.getValue(), 2));

        for (final Map.Entry<ContactListType, Relation<UidGroup,UidUser>> e : this.relationsByList
                .entrySet())
        {
            sb.append("\n\t").append(e.getKey());

            final Relation r = (Relation) e.getValue();
            final Set<UidGroup> groups = r.getLeftKeys();

            for (final UidGroup group : groups)
            {
                sb.append("\n\t\t").append(group).append(":\n");

                try
                {
                    sb.append(DbgEx.toString(null, r.getTargets(group), 3));
                }
                catch (EIMExceptionContainer e1)
                {
                    AddressBookModel.logError("EIMContainerCL: Error", e1);
                }
            }
        }

        return sb.toString();
    }

    /**
     * Traces only when detailed contact-list logging is on; logWarn and logError always trace.
     */
    static void logDebug(String msg)
    {
        if (AddressBookModel.logCLDetails)
            AddressBookModel.logger.traceInfo(LogModule.CONTACT_LIST, msg);
    }

    static void logWarn(String msg)
    {
        AddressBookModel.logger.traceWarn(LogModule.CONTACT_LIST, msg);
    }

    static void logError(String msg, Throwable t)
    {
        AddressBookModel.logger.traceErrWithError(LogModule.CONTACT_LIST, msg, t);
    }

    public int getUserCount()
    {
        return this.users.size();
    }

    /**
     * Rejects null explicitly; an unknown uid gives null.
     */
    public EIMUser getUser(UidUser uidUser)
    {
        if (null == uidUser)
            throw new NullPointerException("uidUser");

        return this.users.get(uidUser);
    }

    public Set<ContactListType> getUidLists()
    {
        return Collections.unmodifiableSet(this.groupsByList.keySet());
    }

    /**
     * Returns the group uids registered for the given list, as a read-only view.
     */
    public Set getUidsInList(ContactListType uidList) throws NullPointerException
    {
        if (null == uidList)
            throw new NullPointerException("uidList");

        return Collections.unmodifiableSet(this.groupsByList.get(uidList));
    }

    public Map<UidUser, EIMUser> getUserMap()
    {
        return Collections.unmodifiableMap(this.users);
    }

    /**
     * Checks in order: null list, null group, then a group not registered in the list (error 11).
     * Only after all three pass are the group's users enumerated from that list's relation.
     */
    public Enumeration getUsersInGroup(ContactListType uidList, UidGroup uidGroup)
    throws EIMExceptionContainer
    {
        if (null == uidList)
            throw new NullPointerException("uidList");
        else if (null == uidGroup)
            throw new NullPointerException("uidGroup");
        else if (false == this.groupsByList.get(uidList).contains(uidGroup))
            throw new EIMExceptionContainer(11, uidGroup);

        final Relation r = (Relation) this.relationsByList.get(uidList);

        return r.enumerateTargets(uidGroup);
    }
}
