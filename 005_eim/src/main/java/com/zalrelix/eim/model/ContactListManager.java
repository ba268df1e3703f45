/*
 * Keeps the client's contact-list model in an EIMSession store guarded by one read/write lock. The
 * model covers the owner's state, status, details and picture, plus the users and groups of the
 * main, permit and deny lists. Requests from the public manipulator API are checked against the
 * cached lists and the capability set. They are then either sent as network messages through the
 * NetworkListener, or, for lists the capabilities do not cover and some empty-group cases, applied
 * locally through the package-level add, move, remove and rename methods. Those methods change the
 * store under the write lock, release it, and only then notify: registered IEIMListenerContactList
 * listeners get EIMEvent objects, and when there are none the ContactListSink gets IContact or
 * IGroup wrappers. Manipulation needs initialize to have run, and details requests are
 * deduplicated in an expiring list until details arrive, sending fails or the timeout passes.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.data.collections.ExpiringList;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMSession;
import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IGroup;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.contactlist.EIMEventContactList;
import com.zalrelix.eim.contactlist.EIMEventContactListContactAdd;
import com.zalrelix.eim.contactlist.EIMEventContactListContactChangeDetails;
import com.zalrelix.eim.contactlist.EIMEventContactListContactChangeStatus;
import com.zalrelix.eim.contactlist.EIMEventContactListContactMove;
import com.zalrelix.eim.contactlist.EIMEventContactListContactRemove;
import com.zalrelix.eim.contactlist.EIMEventContactListGroupAdd;
import com.zalrelix.eim.contactlist.EIMEventContactListGroupRemove;
import com.zalrelix.eim.contactlist.EIMEventContactListGroupRename;
import com.zalrelix.eim.contactlist.EIMEventContactListOwnerChangeDetails;
import com.zalrelix.eim.contactlist.EIMEventContactListOwnerChangeStatus;
import com.zalrelix.eim.contactlist.IEIMListenerContactList;
import com.zalrelix.eim.contactlist.IEIMManipulatorContactList;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.GetDetailsMessage;
import com.zalrelix.eim.model.event.GroupAddCommand;
import com.zalrelix.eim.model.event.GroupRemoveBatchCommand;
import com.zalrelix.eim.model.event.GroupRemoveCommand;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserMoveMessage;
import com.zalrelix.eim.model.event.UserUpdateComplex;
import com.zalrelix.eim.model.exception.EIMException;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.exception.EIMExceptionUnsupported;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.storage.EIMStorageData;
import com.zalrelix.eim.util.bimap.DirectedRelation;
import com.zalrelix.eim.util.bimap.OrderingCollectionFactory;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements PictureSource, so picture handling can ask whether a user is available (isAvailable)
 * and trigger a details request for a user (refresh).
 */
final class ContactListManager implements PictureSource {

    private static final EIMLogger log = EIMLogger.getInstance();
    /**
     * Both tag values are read once, when the class loads. Changing the logger tags afterwards
     * does not affect running instances.
     */
    private static final boolean logDetailsEnabled = log.getTagFlag("LogCLDetails", false);
    /**
     * Falls back to 30000 when the DetailsRequestTimeout tag is absent. The value becomes the
     * lifetime given to every entry of pendingDetails.
     */
    private static final long detailsTimeout = log.getTagInt("DetailsRequestTimeout", 30000);

    private final EIMClientIdent ident;
    private final IEIMFactoryObject factory;
    private final NetworkListener sender;
    private final PictureManipulator cleanup;
    /**
     * Holds the uids with an outstanding GetDetailsMessage. It is guarded by synchronizing on the
     * list itself rather than by the read/write lock, so refresh and cancelDetailsRequest never
     * wait on store access.
     */
    private final ExpiringList<UidUser> pendingDetails = new ExpiringList<UidUser>(detailsTimeout);
    private final IEIMCaps caps;
    /**
     * Either an in-memory UserGroupStore or a wrapper over persistent storage, chosen once in the
     * constructor. Every read of it in this class goes through readLock and every change through
     * writeLock, except the owner-uid checks and one resolveUid in notifyUserChange.
     */
    private final EIMSession store;
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * Set by initialize once the default groups exist and cleared by reset. Each manipulator
     * request checks it first, and getContactList uses it to choose between a populated and an
     * empty list.
     */
    private boolean initialized = false;
    private final ListenerDispatcher notifier;
    /**
     * True when no EIMStorageData was passed. It decides which store is used, whether contacts are
     * built from EIMUser objects or from bare uids, and whether notifications carry a fetched
     * EIMUser.
     */
    private final boolean noPersistentStore;
    /**
     * Lazily creates one ContactListManipulator per list type, and doubles as the
     * IEIMManipulatorContactList handed out by getContactListManipulator.
     */
    private ManipulatorRegistry manipulators = new ManipulatorRegistry();

    ContactListManager(
            IClient client,
            UidUser owner,
            EIMStorageData storage,
            IEIMFactoryObject factory,
            NetworkListener r,
            PictureManipulator picMan,
            ContactListSink sink,
            IEIMCaps caps) {
        this.ident = client.getIdent();
        this.factory = factory;
        this.sender = r;
        this.cleanup = picMan;
        this.caps = caps;
        // A null storage argument selects the in-memory UserGroupStore seeded with the owner.
        // Otherwise the storage is wrapped, and the owner uid passed in is not used here.
        this.noPersistentStore = null == storage;
        this.store = noPersistentStore ? new UserGroupStore(owner, factory)
                : new EIMStorageDataWrapper(storage, factory);
        // Built before the locks. It needs only the client and the sink, and later decides per
        // event whether listeners or the sink get notified.
        this.notifier = new ListenerDispatcher(client,sink);
        // One fair-less ReentrantReadWriteLock backs both fields, so many readers can query the
        // store at once while each mutation runs alone.
        ReentrantReadWriteLock sync = new ReentrantReadWriteLock();
        readLock = sync.readLock();
        writeLock = sync.writeLock();
    }

    /**
     * Decides whether a list is handled through the server: MAIN always is, DENY and PERMIT only
     * when their capability is present. Any other type throws IllegalArgumentException and null
     * throws NullPointerException. Manipulators apply changes to unsupported lists locally instead
     * of sending messages.
     */
    private boolean isListSupported(ContactListType type) {
        if (null == type) {
            throw new NullPointerException("uidList");
        }
        if (type == ContactListType.MAIN_TYPE) {
            return true;
        }
        if (type == ContactListType.DENY_TYPE) {
            return caps.isSupported(IEIMCaps.Cap.DenyList);
        }
        if (type == ContactListType.PERMIT_TYPE) {
            return caps.isSupported(IEIMCaps.Cap.PermitList);
        }
        throw new IllegalArgumentException("uidList");
    }

    /**
     * True only for MAIN when the UserAlwaysInGroup capability is set. When false, the default
     * group is treated as exclusive: add, copy and move refuse to mix it with other groups, and
     * the local update methods create it or shift users into and out of it.
     */
    private boolean isUserAlwaysInDefaultGroup(ContactListType type) {
        if (null == type) {
            throw new NullPointerException("uidList");
        }
        return type == ContactListType.MAIN_TYPE
            && caps.isSupported(IEIMCaps.Cap.UserAlwaysInGroup);
    }

    /**
     * The flag is cleared first, so manipulator calls fail with IllegalStateException while the
     * store is being emptied. Listeners and the cached manipulators survive a reset.
     */
    public void reset(){
        initialized = false;
        try {
            writeLock.lock();
            store.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Reads the owner uid without taking the lock.
     */
    UidUser getOwnerUid() {
        return store.getOwnUid();
    }

    /**
     * Answers from store.isInContactList. The manipulators use the same call to reject an owner
     * uid passed as a contact.
     */
    boolean isOwner(UidUser uid) {
        return store.isInContactList(uid);
    }

    String getOwnerName() {
        try {
            readLock.lock();
            return store.getLoginName();
        } finally {
            readLock.unlock();
        }
    }

    EIMDetailsUser getOwnerDetails() {
        try {
            readLock.lock();
            return store.getOwnDetails();
        } finally {
            readLock.unlock();
        }
    }

    Object getOwnerAttribute(String key) {
        try {
            readLock.lock();
            return store.getProperty(key);
        } finally {
            readLock.unlock();
        }
    }

    EIMState getOwnerState() {
        try {
            readLock.lock();
            return store.getState();
        } finally {
            readLock.unlock();
        }
    }

    EIMStatus getOwnerStatus() {
        try {
            readLock.lock();
            return store.getStatus();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Only the intermediate states CONNECTING and DISCONNECTING may be set here; anything else
     * throws before the store is touched. A status notification follows only when the new state
     * reports itself online, and the status is re-read under its own read lock after the write
     * lock is released.
     */
    void setOwnerState(EIMState state) {
        if (state != EIMState.CONNECTING && state != EIMState.DISCONNECTING) {
            throw new IllegalArgumentException("State is not intermediate");
        }
        try {
            writeLock.lock();
            store.setState(state);
        } finally {
            writeLock.unlock();
        }
        if (true == state.isOnline()) {
            notifyOwnerChange(1, getOwnerStatus());
        }
    }

    /**
     * Stores the new status and notifies with the value setStatus returns. The notification
     * decision uses the state inside newStatus when it holds a valid one. Otherwise it uses the
     * stored owner state, so a message-only status change while online is still announced.
     */
    void setOwnerStatus(EIMStatus newStatus) {
        EIMStatus status;
        try {
            writeLock.lock();
            status = store.setStatus(newStatus);
        } finally {
            writeLock.unlock();
        }
        EIMState state = newStatus.isValidState() ? newStatus.getStateInt() : getOwnerState();
        if (true == state.isOnline()) {
            notifyOwnerChange(1, status);
        }
    }

    /**
     * Details arriving for the owner end any pending details request first, whether or not
     * anything changed. With force, the store is disconnected before comparison, which makes the
     * later isDetailsLoaded report false until the store reconnects.
     */
    public void updateOwnerDetails(EIMDetailsUser user, int extra, boolean force) {
        if (force) {
            clearDetailsCache();
        }
        cancelDetailsRequest(getOwnerUid());
        EIMDetailsUser details = getOwnerDetails();
        // checkDetailsChange returns a bit status. isChanged decides whether to store the new
        // details, and isChangedPublic decides whether listeners hear about it, so a private-only
        // change is stored silently.
        int status = details.checkDetailsChange(user.getListProp(), extra, null, 0);
        if (EIMDetailsUser.isChanged(status)) {
            try {
                writeLock.lock();
                store.updateOwnDetails(user, extra);
            } finally {
                writeLock.unlock();
            }
            if (EIMDetailsUser.isChangedPublic(status)) {
                // The notification carries the details read back from the store, not the argument,
                // so listeners see what the store kept after merging.
                notifyOwnerChange(0, getOwnerDetails());
            }
        }
    }

    /**
     * Pairs with isDetailsLoaded: store.disconnect here makes store.isConnected false there.
     */
    public void clearDetailsCache() {
        try {
            writeLock.lock();
            store.disconnect();
        } finally {
            writeLock.unlock();
        }
    }

    public boolean isDetailsLoaded() {
        try {
            readLock.lock();
            return store.isConnected();
        } finally {
            readLock.unlock();
        }
    }

    EIMPictureAttributes getOwnerPicture() {
        try {
            readLock.lock();
            return store.getPicture();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Stores the owner picture without any notification; only the status and details paths
     * announce owner changes.
     */
    void setOwnerPicture(EIMPictureAttributes picture) {
        try {
            writeLock.lock();
            store.setPicture(picture);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The read-only queries below each take the read lock for a single store call and return its
     * answer. Methods declaring EIMExceptionContainer pass on the store's failure for an unknown
     * uid or group.
     */
    int getContactCount(ContactListType type) {
        try {
            readLock.lock();
            return store.getGroupSize(type);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns store.getUserIndex. The manipulators treat this value as the number of groups the
     * user sits in, with a failure meaning the user is in none.
     */
    int countContactGroups(ContactListType type, UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getUserIndex(type, uid);
        } finally {
            readLock.unlock();
        }
    }

    int countUidsInList(ContactListType type) {
        try {
            readLock.lock();
            return store.getUserCount(type);
        } finally {
            readLock.unlock();
        }
    }

    int countAllContacts() {
        try {
            readLock.lock();
            return store.getContactCount();
        } finally {
            readLock.unlock();
        }
    }

    int countContactsInGroup(ContactListType type, UidGroup uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getEntryCount(type, uid);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Calls store.createGroup under only the read lock, so whatever the store does for an unknown
     * name happens without exclusive access.
     */
    UidGroup getGroupByName(ContactListType type, String name) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.createGroup(type, name);
        } finally {
            readLock.unlock();
        }
    }

    UidGroup findGroupByName(ContactListType type, String name) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.findGroup(type, name);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Copies the store's set into a LinkedHashSet. Callers, chiefly the manipulators, can then add
     * and remove groups without touching the store, and iterate after the lock is released, while
     * the store's order is kept.
     */
    protected Set getGroupsOfUid(ContactListType type, UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return new LinkedHashSet(store.getMembers(type, uid));
        } finally {
            readLock.unlock();
        }
    }

    protected Set getUidsInList(ContactListType type) {
        try {
            readLock.lock();
            return new LinkedHashSet(store.getGroupUsers(type));
        } finally {
            readLock.unlock();
        }
    }

    protected Set<UidUser> getAllUidUsers() {
        try {
            readLock.lock();
            return new LinkedHashSet<UidUser>(store.getAllUids());
        } finally {
            readLock.unlock();
        }
    }

    protected Set getGroupsInList(ContactListType listType) {
        try {
            readLock.lock();
            return new LinkedHashSet(store.getEntries(listType));
        } finally {
            readLock.unlock();
        }
    }

    protected Set getUidsInGroup(ContactListType listType, UidGroup uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return new LinkedHashSet(store.getEntriesIn(listType, uid));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Unlike the set getters, returns the store's Relation itself, so the caller reads live data
     * outside the lock.
     */
    protected Relation getListGroupMap(ContactListType type) {
        try {
            readLock.lock();
            return store.getGroupInfo(type);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Builds a contact for a user's first group in the store's iteration order. A user in no group
     * of that list fails with container code 1. The EIMUser is fetched only for the in-memory
     * store, and the wrapper is created after the lock is released.
     */
    IContact getContact(ContactListType listType, UidUser uid) throws EIMExceptionContainer {
        EIMUser user = null;
        UidGroup group;
        try {
            readLock.lock();
            Set<UidGroup> groups = store.getMembers(listType, uid);
            if (groups.isEmpty()) {
                throw new EIMExceptionContainer(1, uid);
            }
            if (noPersistentStore) {
                user = store.getUser(uid);
            }
            group = groups.iterator().next();
        } finally {
            readLock.unlock();
        }
        return createContact(listType, group, uid, user);
    }

    /**
     * In-memory mode wraps the EIMUser object; persistent mode wraps only the uid and passes this
     * manager so the contact can read its data on demand.
     */
    private IContact createContact(ContactListType listType, UidGroup group, UidUser uid, EIMUser user) {
        return noPersistentStore ? createUserContact(listType, group, user) : createUidContact(listType, group, uid);
    }

    private IContact createUserContact(ContactListType listType, UidGroup group, EIMUser user) {
        return AbstractContactList.createUserContact(
                ident.getUidService(), listType.getType(), user, group, cleanup, this);
    }

    private IContact createUidContact(ContactListType listType, UidGroup group, UidUser uid) {
        return AbstractContactList.createGroupContact(
                ident.getUidService(), listType.getType(), uid, group, this, cleanup);
    }

    /**
     * Single and paired group wrappers are used only for sink notifications.
     */
    private IGroup wrapGroup(UidGroup group) {
        return AbstractContactList.createContactGroup(group);
    }

    private IGroup wrapGroupPair(UidGroup oldGroup, UidGroup newGroup) {
        return AbstractContactList.createContactGroupPair(oldGroup, newGroup);
    }

    /**
     * Returns the shared per-type manipulator, creating it on first use.
     */
    IManipulatorContact getManipulator(ContactListType type) {
        return manipulators.getManipulatorByListType(type);
    }

    IEIMManipulatorContactList getContactListManipulator() {
        return manipulators;
    }

    /**
     * Listener registration goes to the EventNotifier. As soon as one listener exists,
     * notifications switch from the sink to EIMEvent dispatch.
     */
    private void addListenerInternal(IEIMListenerContactList listener) throws NullPointerException {
        notifier.addListener(listener);
    }

    private void removeListenerInternal(IEIMListenerContactList listener) throws NullPointerException {
        notifier.removeListener(listener);
    }

    /**
     * Answers from store.isBlocked. removeContact deletes a contact's picture when this returns
     * false after a local removal.
     */
    boolean isUidKnown(UidUser uid) {
        try {
            readLock.lock();
            return store.isBlocked(uid);
        } finally {
            readLock.unlock();
        }
    }

    boolean isUidInList(ContactListType listType, UidUser uid) {
        try {
            readLock.lock();
            return store.containsUser(listType, uid);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the stored EIMUser. In-memory mode uses it for notifications, and addContactToList
     * uses its failure to decide that a user must be created.
     */
    EIMUser getUser(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getUser(uid);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Maps a uid to the store's own uid instance. The local update methods call it before
     * mutating, so later notifications carry the stored uid.
     */
    UidUser resolveUid(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.resolveUid(uid);
        } finally {
            readLock.unlock();
        }
    }

    UidUser findUidByAttribute(String key, Object value) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.lookupUser(key, value);
        } finally {
            readLock.unlock();
        }
    }

    EIMDetailsUser getUserDetails(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getUserDetails(uid);
        } finally {
            readLock.unlock();
        }
    }

    Object getUserAttribute(UidUser uid, String key) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getUserProperty(uid, key);
        } finally {
            readLock.unlock();
        }
    }

    EIMState getUserState(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getUserState(uid);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns store.getUserName. updateUserStatus compares this value with the text of the
     * incoming status message.
     */
    String getUserMessage(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getUserName(uid);
        } finally {
            readLock.unlock();
        }
    }

    Date getUserLastOnline(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getLastOnline(uid);
        } finally {
            readLock.unlock();
        }
    }

    Date getUserLastStatusChange(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getLastStatusChange(uid);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns store.getLastActivity.
     */
    Date getUserCreated(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getLastActivity(uid);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns store.isUserOnline. isAvailable wraps it and turns a lookup failure into false.
     */
    public boolean isUserValid(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.isUserOnline(uid);
        } finally {
            readLock.unlock();
        }
    }

    EIMPictureAttributes getUserPicture(UidUser uid) throws EIMExceptionContainer {
        try {
            readLock.lock();
            return store.getUserPicture(uid);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * In-memory mode builds GroupContactBindings from snapshots of the store's structures;
     * persistent mode builds a GroupContactList that queries this manager.
     */
    IContactList getContactList(ContactListType type) {
        return noPersistentStore ? createCachedContactList(type) : createSimpleContactList(type);
    }

    /**
     * Before initialize, returns bindings over an empty map, an empty set and a new empty
     * relation. Callers therefore get an empty list instead of an error.
     */
    private IContactList createCachedContactList(ContactListType type) {
        if (initialized) {
            Map<UidGroup, Set> groupMap;
            Set<UidUser> uids;
            Relation map;
            try {
                readLock.lock();
                // The three structures are fetched together under one read lock, so they describe
                // the same moment of the store. They are passed on as returned, without copying
                // here.
                groupMap = store.getGroupMap(type);
                uids = store.getGroupUsers(type);
                map = store.getGroupInfo(type);
            } finally {
                readLock.unlock();
            }
            return new GroupContactBindings(
                    ident.getUidService(),
                    type,
                    groupMap,
                    uids,
                    map,
                    isUserAlwaysInDefaultGroup(type),
                    cleanup,
                    this,
                    factory);
        }
        return new GroupContactBindings(
                ident.getUidService(),
                type,
                Collections.emptyMap(),
                Collections.emptySet(),
                new DirectedRelation<>(new OrderingCollectionFactory(true),false),
                isUserAlwaysInDefaultGroup(type),
                cleanup, this, factory);
    }

    private IContactList createSimpleContactList(ContactListType type) {
        if (initialized) {
            return new GroupContactList(ident.getUidService(), type,
                    this, isUserAlwaysInDefaultGroup(type), cleanup, factory);
        }
        // Before initialize, neither this manager nor the picture manipulator is handed to the
        // list, so it has no source to read contacts from.
        return new GroupContactList(ident.getUidService(), type,
                null, isUserAlwaysInDefaultGroup(type), null, factory);
    }

    /**
     * Applies a user addition to the local store and announces it; addContactToList uses it for
     * lists handled locally. The store is changed under the write lock, and the notification
     * follows after release.
     */
    void addUserToList(ContactListType listType, EIMUser addedUser, UidGroup newGroup) throws EIMExceptionContainer {
        boolean movedToDefault = false;
        boolean groupCreated = false;
        UidUser uid = addedUser.getUid();
        try {
            writeLock.lock();
            // With an exclusive default group, adding into the default group first creates it if
            // it is missing. Its announcement is deferred so notifyContactAdded reports the group
            // before the contact.
            if (false == isUserAlwaysInDefaultGroup(listType)
                    && newGroup.isDefaultGroup() && !store.containsEntry(listType, newGroup)) {
                addGroupInternal(listType, newGroup, false);
                groupCreated = true;
            }
            // A uid the store does not report through isBlocked is added as a new user. Otherwise
            // the existing user is moved into newGroup and re-resolved.
            if (false == store.isBlocked(uid)) {
                store.addUser(listType, addedUser, newGroup);
            } else {
                store.moveUser(listType, uid, newGroup);
                uid = store.resolveUid(uid);
                // For an existing user moved into a non-default group while still in the exclusive
                // default group, store.addUserToGroup is applied to the default group. The
                // movedToDefault flag makes the notification report the contact removed from the
                // default group.
                if (false == isUserAlwaysInDefaultGroup(listType)
                        && false == newGroup.isDefaultGroup()
                        && store.containsUserInGroup(listType, uid, factory.getDefaultUidGroup())) {
                    store.addUserToGroup(listType, uid, factory.getDefaultUidGroup());
                    movedToDefault = true;
                }
                // In-memory mode re-reads the stored user, so the notification carries the stored
                // object rather than the caller's new one.
                if (noPersistentStore) {
                    addedUser = store.getUser(uid);
                }
            }
        } finally {
            writeLock.unlock();
        }
        // isSinkAbsent is true only when there are neither listeners nor a sink, so this skips
        // building notifications nobody would receive.
        if (false == notifier.isSinkAbsent()) {
            notifier.notifyContactAdded(listType, newGroup, uid, addedUser, groupCreated, movedToDefault);
        }
    }

    /**
     * Local path of removeContact. It applies store.addUserToGroup for the group and then notifies
     * the contact as removed from it. It can also remove a now-empty group and place the user in
     * the default group.
     */
    void addUidToList(ContactListType listType, UidUser uid, UidGroup newGroup) throws EIMExceptionContainer {
        boolean movedToDefault = false;
        boolean groupRemoved = false;
        EIMUser user = null;
        try {
            writeLock.lock();
            // The uid is resolved first, so every later store call and the notification use the
            // stored uid.
            uid = store.resolveUid(uid);
            if (noPersistentStore) {
                user = store.getUser(uid);
            }
            store.addUserToGroup(listType, uid, newGroup);
            // Without GroupEmpty support a group may not stay empty. A count of 0 or less removes
            // the group, and an IllegalArgumentException from the store leaves groupRemoved false.
            if (false == caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                if (0 >= store.getEntryCount(listType, newGroup)) {
                    try {
                        store.removeGroup(listType, newGroup);
                        groupRemoved = true;
                    } catch (IllegalArgumentException ex) {
                        groupRemoved = false;
                    }
                }
            }
            // Four conditions must all hold: an exclusive default group, UserComplexRemove
            // support, a non-default target group, and a user not already in the default group.
            // Then a group count of 0 or less, with a failure read as 0, moves the user into the
            // default group.
            if (false == isUserAlwaysInDefaultGroup(listType)
                    && true == caps.isSupported(IEIMCaps.Cap.UserComplexRemove)
                    && false == newGroup.isDefaultGroup()
                    && false == store.containsUserInGroup(listType, uid, factory.getDefaultUidGroup())) {
                int index;
                try {
                    index = store.getUserIndex(listType, uid);
                } catch (Exception ex) {
                    index = 0;
                }
                if (index <= 0) {
                    // The user object is fetched here even in persistent mode, so the
                    // default-group add notification has an EIMUser to carry.
                    if (null == user) {
                        user = store.getUser(uid);
                    }
                    store.moveUser(listType, uid, factory.getDefaultUidGroup());
                    movedToDefault = true;
                }
            }
        } finally {
            writeLock.unlock();
        }
        if (false == notifier.isSinkAbsent()) {
            // The flags are passed positionally: groupRemoved fills the dispatcher's created
            // parameter, which triggers a group-removed notification.
            notifier.notifyContactAddedToGroup(listType, newGroup, uid, user, movedToDefault, groupRemoved);
        }
    }

    /**
     * Local path of moveContact. It applies store.moveUser to the new group and
     * store.addUserToGroup to the old one, then removes the old group if it is now empty and
     * GroupEmpty is unsupported.
     */
    void moveUidToGroup(ContactListType listType, UidUser uid, UidGroup oldGroup, UidGroup newGroup)
            throws EIMExceptionContainer {
        boolean groupCreated = false;
        boolean groupRemoved = false;
        EIMUser user = null;
        try {
            writeLock.lock();
            uid = store.resolveUid(uid);
            if (noPersistentStore) {
                user = store.getUser(uid);
            }
            // Same deferred default-group creation as in addUserToList, announced by
            // notifyContactMoved before the move itself.
            if (false == isUserAlwaysInDefaultGroup(listType)
                    && newGroup.isDefaultGroup() && !store.containsEntry(listType, newGroup)) {
                addGroupInternal(listType, newGroup, false);
                groupCreated = true;
            }
            store.moveUser(listType, uid, newGroup);
            store.addUserToGroup(listType, uid, oldGroup);
            if (false == caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                if (0 >= store.getEntryCount(listType, oldGroup)) {
                    try {
                        store.removeGroup(listType, oldGroup);
                        groupRemoved = true;
                    } catch (IllegalArgumentException ex) {
                        groupRemoved = false;
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
        if (false == notifier.isSinkAbsent()) {
            notifier.notifyContactMoved(listType, oldGroup, newGroup, uid, user, groupCreated, groupRemoved);
        }
    }

    /**
     * Removes every trace of the uid from the store. It returns true or throws, and it sends no
     * notification.
     */
    boolean dropUid(UidUser uid) throws EIMExceptionContainer {
        try {
            writeLock.lock();
            store.removeUser(uid);
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Compares the incoming status with the stored state and message before taking the write lock,
     * so an unchanged status causes neither a write nor a notification.
     */
    void updateUserStatus(UidUser uid, EIMStatus status) throws EIMExceptionContainer {
        EIMState state = getUserState(uid);
        String message = getUserMessage(uid);
        StatusMessage newMessage = status.getMessage();
        String text = newMessage == null ? null : newMessage.getText();
        // A state counts only if the status marks it valid. For example, a status carrying the
        // same valid state as stored is not a change by itself.
        boolean changed = status.isValidState() && state != status.getStateInt();
        // A valid message counts as changed when the stored text is null and the new one is not,
        // or when the stored text differs by equals. For example, stored "brb" with new text null
        // is a change; stored null with new null is not.
        changed = changed
                || (status.isValidMessage() && (null == message && null != text || null != message && !message.equals(text)));
        if (changed) {
            try {
                writeLock.lock();
                status = store.setUserStatus(uid, status);
            } finally {
                writeLock.unlock();
            }
            // The status change goes only to the main list, and it carries the value returned by
            // setUserStatus.
            notifyUserChange(ContactListType.MAIN_TYPE, uid, 1, status);
        }
    }

    /**
     * With force, the user is dropped from the store first. The following getUserDetails then
     * depends on how the store answers for a dropped uid.
     */
    void updateUserDetails(UidUser uid, EIMDetailsUser details, int extra, boolean force) throws EIMExceptionContainer {
        if (force) {
            dropUid(uid);
        }
        // The pending request is cancelled before the null check, so even a reply without details
        // frees the uid for a new refresh.
        cancelDetailsRequest(uid);
        EIMDetailsUser old = getUserDetails(uid);
        if (null == details) {
            return;
        }
        // As for the owner: isChanged stores the details, and isChangedPublic additionally
        // notifies with the details read back from the store.
        int status = old.checkDetailsChange(details.getListProp(), extra, null, 0);
        if (EIMDetailsUser.isChanged(status)) {
            try {
                writeLock.lock();
                store.setUserDetails(uid, details, extra);
            } finally {
                writeLock.unlock();
            }
            if (EIMDetailsUser.isChangedPublic(status)) {
                // A null list type fans the change out to the main, permit and deny lists.
                notifyUserChange(null, uid, 0, getUserDetails(uid));
            }
        }
    }

    /**
     * Stores the picture without a notification.
     */
    void updateUserPicture(final UidUser uid, final EIMPictureAttributes picture) throws EIMExceptionContainer {
        try {
            writeLock.lock();
            store.setUserPicture(uid, picture);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Mode 1 carries an EIMStatus and mode 0 an EIMDetailsUser, matching the casts in
     * ListenerDispatcher.notifyOwnerChanged.
     */
    void notifyOwnerChange(int mode, Object value) {
        if (false == notifier.isSinkAbsent()) {
            notifier.notifyOwnerChanged(mode, value);
        }
    }

    /**
     * Sends one change notification per group the user holds in each affected list. In-memory mode
     * fetches the EIMUser for the contact wrappers; persistent mode only resolves the uid.
     */
    void notifyUserChange(ContactListType listType, UidUser uid, int mode, Object value)
            throws EIMExceptionContainer {
        if (false == notifier.isSinkAbsent()) {
            EIMUser user = null;
            if (noPersistentStore) {
                try {
                    readLock.lock();
                    user = store.getUser(uid);
                } finally {
                    readLock.unlock();
                }
            } else {
                uid = store.resolveUid(uid);
            }
            // A given list type notifies that list only; null notifies all three, one after
            // another.
            if (listType != null) {
                notifyListUsers(listType, uid, user, mode, value);
            } else {
                notifyListUsers(ContactListType.MAIN_TYPE, uid, user, mode, value);
                notifyListUsers(ContactListType.PERMIT_TYPE, uid, user, mode, value);
                notifyListUsers(ContactListType.DENY_TYPE, uid, user, mode, value);
            }
        }
    }

    /**
     * A user who is absent from a list makes getMembers throw. The catch then returns quietly, so
     * the fan-out in notifyUserChange skips lists the user is not on.
     */
    private void notifyListUsers(final ContactListType listType, final UidUser uid, final EIMUser user, final int mode, final Object value)
            throws EIMExceptionContainer {
        Set<UidGroup> groups;
        try {
            readLock.lock();
            groups = store.getMembers(listType, uid);
        } catch (EIMExceptionContainer ex) {
            return;
        } finally {
            readLock.unlock();
        }
        // The group set is read under the lock, and the notifications run after release, so
        // listener code never runs while the lock is held.
        for (UidGroup group : groups) {
            notifier.notifyContactChanged(listType, group, uid, user, mode, value);
        }
    }

    void addGroupToList(ContactListType listType, UidGroup uid) throws EIMExceptionContainer {
        addGroupInternal(listType, uid, true);
    }

    /**
     * Store insertion and notification are separate. addUserToList and moveUidToGroup pass notify
     * false so the group is announced together with the contact.
     */
    void addGroupInternal(ContactListType listType, UidGroup uid, boolean notify) throws EIMExceptionContainer {
        try {
            writeLock.lock();
            store.addGroup(listType, uid);
        } finally {
            writeLock.unlock();
        }
        if (false == notifier.isSinkAbsent() && notify) {
            notifier.notifyGroupAdded(listType, uid);
        }
    }

    /**
     * Removes the group from the store and announces it. The store decides what happens to any
     * members.
     */
    void removeGroupFromList(ContactListType listType, UidGroup fromUid) throws EIMExceptionContainer {
        try {
            writeLock.lock();
            store.removeGroup(listType, fromUid);
        } finally {
            writeLock.unlock();
        }
        if (false == notifier.isSinkAbsent()) {
            notifier.notifyGroupRemoved(listType, fromUid);
        }
    }

    /**
     * Renames in place, so members keep their membership under newUid.
     */
    void renameGroupInList(ContactListType listType, UidGroup oldUid, UidGroup newUid) throws EIMExceptionContainer {
        try {
            writeLock.lock();
            store.renameGroup(listType, oldUid, newUid);
        } finally {
            writeLock.unlock();
        }
        if (false == notifier.isSinkAbsent()) {
            notifier.notifyGroupRenamed(listType, oldUid, newUid);
        }
    }

    /**
     * Registers the address book as a store listener, ensures the default groups, marks the
     * manager initialized, and then replays the whole list to whoever is listening.
     */
    public void initialize(AddressBookModel addressBook){
        try {
            writeLock.lock();
            store.addListener(addressBook);
        } finally {
            writeLock.unlock();
        }
        // Default groups that were missing are announced inside ensureDefaultGroups. The returned
        // set names only those that already existed, and those are announced here instead.
        Set defaultGroup = ensureDefaultGroups();
        // Set after the default groups exist but before the replay, so a listener reacting to a
        // replayed event can already issue manipulator requests.
        initialized = true;
        if (false == notifier.isSinkAbsent()) {
            final UidGroup def = factory.getDefaultUidGroup();
            for (ContactListType listType : (Set<ContactListType>) defaultGroup){
                notifier.notifyGroupAdded(listType, def);
            }
            // Main-list groups are read from the address book, not the store. The default group is
            // skipped because it was announced above.
            for (UidGroup uid : (Set<UidGroup>) (Set) addressBook.getGroupsByList().get(ContactListType.MAIN_TYPE)){
                if (false == uid.isDefaultGroup()) {
                    notifier.notifyGroupAdded(ContactListType.MAIN_TYPE, uid);
                }
            }
            // Each group and user pair of each list is announced with both flags false, so no
            // extra group or default-group notifications are produced. The EIMUser is looked up in
            // the address book's user map and may be null for a uid missing from it.
            final Map<UidUser, EIMUser> users = addressBook.getMutableUsers();
            for (final ContactListType listType : addressBook.getRelationsByList().keySet()){
                Relation<UidGroup, UidUser> map = addressBook.getRelationsByList().get(listType);
                // The predicate answers true for every pair, so no pair makes the match fail;
                // allMatch serves here only to visit each relation entry.
                map.allMatch(new Relation.PairPredicate<UidGroup, UidUser>() {
                    @Override
                    public boolean test(UidGroup left, UidUser right) {
                        notifier.notifyContactAdded(listType, left, right, users.get(right), false, false);
                        return true;
                    }
                });
            }
        }
    }

    // Returns the lists whose default group already existed; missing ones are created and announced.
    private Set<ContactListType> ensureDefaultGroups() {
        // The capacity of 3 matches the three list types.
        Set<ContactListType> defaultGroup = new HashSet<ContactListType>(3);
        UidGroup def = factory.getDefaultUidGroup();
        try {
            // When users always sit in a group on the main list, no default group is ensured for
            // it, and the main list never appears in the result.
            if (false == caps.isSupported(IEIMCaps.Cap.UserAlwaysInGroup)) {
                if (false == store.containsEntry(ContactListType.MAIN_TYPE, def)) {
                    addGroupInternal(ContactListType.MAIN_TYPE, def, true);
                } else {
                    defaultGroup.add(ContactListType.MAIN_TYPE);
                }
            }
            if (false == store.containsEntry(ContactListType.PERMIT_TYPE, def)) {
                addGroupInternal(ContactListType.PERMIT_TYPE, def, true);
            } else {
                defaultGroup.add(ContactListType.PERMIT_TYPE);
            }
            if (false == store.containsEntry(ContactListType.DENY_TYPE, def)) {
                addGroupInternal(ContactListType.DENY_TYPE, def, true);
            } else {
                defaultGroup.add(ContactListType.DENY_TYPE);
            }
        } catch (EIMExceptionContainer ex) {
            logError("Cannot add default group", ex);
        }
        return defaultGroup;
    }

    /**
     * Receives model changes when no IEIMListenerContactList is registered. It gets wrapped
     * contacts and groups, and for owner changes only the mode.
     */
    interface ContactListSink {
        void onOwnerChanged(int mode);
        void onContactAdded(ContactListType listType, IContact contact);
        void onContactRemoved(ContactListType listType, IContact contact);
        void onContactChanged(ContactListType listType, IContact contact);
        void onGroupAdded(ContactListType listType, IGroup group);
        void onGroupRemoved(ContactListType listType, IGroup group);
        void onGroupChanged(ContactListType listType, IGroup pair);
    }

    /**
     * Turns each EIMEventContactList into one onReceiveEvent call per registered listener, through
     * the registry's notifyListeners.
     */
    private static final class EventNotifier extends ListenerRegistry {

        /**
         * Read once at class load and checked before building the trace string, so per-listener
         * logging costs nothing while the flag is off.
         */
        private static final boolean logClientEvents = log.getTagFlag("LogClientListener", false);

        private final IClient client;

        private EventNotifier(final IClient client) {
            this.client = client;
        }

        private void logNotify(String message, IEIMListenerContactList listener) {
            if (logClientEvents) {
                log.traceInfo(EIMLogger.LogModule.API, client.getIdent() + ": Notify " + DbgEx.toString(listener, 1)
                        + ": " + message);
            }
        }

        /**
         * The event is captured by the anonymous Notifier, so every listener receives the same
         * event object along with the owning client.
         */
        public void dispatchEvent(final EIMEventContactList event) {
            ListenerRegistry.Notifier<com.zalrelix.eim.contactlist.IEIMListenerContactList> notifier =
                    new ListenerRegistry.Notifier<IEIMListenerContactList>() {
                        @Override
                        public void deliver(IEIMListenerContactList listener) {
                            if (logClientEvents) {
                                logNotify("event=" + event, listener);
                            }
                            listener.onReceiveEvent(client, event);
                        }
                    };
            notifyListeners(notifier);
        }

    }

    /**
     * Adapts the int-typed list API to per-list manipulators. Each method converts the number with
     * ContactListType.fromValue and delegates the call unchanged.
     */
    private final class ManipulatorRegistry implements IEIMManipulatorContactList {

        private final Map<ContactListType, IManipulatorContact> manipulators =
                new HashMap<ContactListType, IManipulatorContact>(3);

        private IManipulatorContact getManipulatorByType(int type) {
            return getManipulatorByListType(ContactListType.fromValue(type));
        }

        /**
         * The check and the insertion happen inside one synchronized block, so concurrent first
         * calls for a type share a single manipulator.
         */
        public IManipulatorContact getManipulatorByListType(ContactListType type) {
            IManipulatorContact manipulator;
            synchronized (manipulators) {
                manipulator = manipulators.get(type);
                if (null == manipulator) {
                    manipulator = new ContactListManipulator(type);
                    manipulators.put(type, manipulator);
                }
            }
            return manipulator;
        }

        public void addListener(IEIMListenerContactList listener) throws java.lang.NullPointerException {
            addListenerInternal(listener);
        }

        public void removeListener(IEIMListenerContactList listener) throws java.lang.NullPointerException {
            removeListenerInternal(listener);
        }

        public boolean addContactToList(int listType, String contact, String alias, String userGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).addContactToList(contact, alias, userGroup);
        }

        public boolean addContactToList(int listType, String contact, String alias, String userGroup, String invite)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).addContactToList(contact, alias, userGroup, invite);
        }

        public boolean copyContact(int listType, String contact, String userGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).copyContact(contact, userGroup);
        }

        public boolean moveContact(int listType, String contact, String oldGroup, String newGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).moveContact(contact, oldGroup, newGroup);
        }

        public boolean removeContact(int listType, String contact, String userGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).removeContact(contact, userGroup);
        }

        public boolean addGroup(int listType, String groupName)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).addGroup(groupName);
        }

        public boolean removeGroup(int listType, String groupName)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).removeGroup(groupName);
        }

        public boolean renameGroup(int listType, String oldGroupName, String newGroupName)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return getManipulatorByType(listType).renameGroup(oldGroupName, newGroupName);
        }
    }

    /**
     * Routes each model change either to the registered listeners, as EIMEvent objects keyed by
     * names, or, when none are registered, to the sink, as IContact and IGroup wrappers.
     */
    private final class ListenerDispatcher {

        private static final boolean alwaysNotify = true;

        private final ContactListSink sink;
        private final EventNotifier notifier;

        ListenerDispatcher(IClient client, ContactListSink sink) {
            this.sink = sink;
            this.notifier = new EventNotifier(client);
        }

        /**
         * Returns true when at least one listener is registered, and every notify method then
         * takes the listener branch. So despite the name, true means events go out as EIMEvents.
         */
        private boolean isNotifyDisabled() {
            return false == notifier.isEmpty();
        }

        void addListener(IEIMListenerContactList listener) throws NullPointerException {
            notifier.addListener(listener);
        }

        void removeListener(IEIMListenerContactList listener) throws NullPointerException {
            notifier.removeListener(listener);
        }

        /**
         * True only when no listener is registered and no sink was given. Callers check it before
         * notifying, which keeps the sink branches from running against a null sink. For example,
         * 0 listeners and a null sink gives true; 2 listeners and a null sink gives false; 0
         * listeners and a sink gives false.
         */
        public boolean isSinkAbsent(){
            return false == isNotifyDisabled() && null == sink;
        }

        /**
         * Reports the outcome of addUidToList. An optional add to the default group comes first,
         * then the removal from newGroup, then an optional group removal.
         */
        public void notifyContactAddedToGroup(ContactListType listType, UidGroup newGroup, UidUser uid,
                EIMUser user, boolean moved, boolean created) {
            if (moved) {
                if (isNotifyDisabled()) {
                    notifier.dispatchEvent(new EIMEventContactListContactAdd(
                            listType.getType(), user, factory.getDefaultUidGroup().getName()));
                } else {
                    sink.onContactAdded(
                            listType, createContact(listType, factory.getDefaultUidGroup(), uid, user));
                }
            }
            if (isNotifyDisabled()) {
                notifier.dispatchEvent(new EIMEventContactListContactRemove(
                        listType.getType(), uid.getName(), newGroup.getName()));
            } else {
                sink.onContactRemoved(listType, createContact(listType, newGroup, uid, user));
            }
            if (created) {
                notifyGroupRemoved(listType, newGroup);
            }
        }

        /**
         * Reports a possible group creation first and then the contact addition, and finally a
         * removal from the default group when the user was moved out of it.
         */
        public void notifyContactAdded(ContactListType listType, UidGroup newGroup, UidUser uid,
                EIMUser user, boolean newGroupCreated, boolean uidMoved) {
            if (newGroupCreated) {
                notifyGroupAdded(listType, newGroup);
            }
            // With listeners and a persistent store, the user is re-read so the event carries
            // stored data. If it is missing, the error is logged and the rest of the method,
            // including the default-group removal, is skipped.
            if (isNotifyDisabled()) {
                if (false == noPersistentStore) {
                    try {
                        user = getUser(uid);
                    } catch (EIMExceptionContainer ex) {
                        logError("Stored user is missing when trying to notify for its addition", ex);
                        return;
                    }
                }
                notifier.dispatchEvent(new EIMEventContactListContactAdd(
                        listType.getType(), user, newGroup.getName()));
            } else {
                sink.onContactAdded(listType, createContact(listType, newGroup, uid, user));
            }
            if (uidMoved) {
                if (isNotifyDisabled()) {
                    // The listener branch names the removed contact by user.getName(), while the
                    // sink branch builds the contact from the uid.
                    notifier.dispatchEvent(new EIMEventContactListContactRemove(
                            listType.getType(), user.getName(), factory.getDefaultUidGroup().getName()));
                } else {
                    sink.onContactRemoved(listType, createContact(
                            listType, factory.getDefaultUidGroup(), uid, user));
                }
            }
        }

        /**
         * Listeners get one move event naming the new and old groups. The sink gets an add in the
         * new group followed by a remove from the old one, and a removed old group is announced
         * last.
         */
        public void notifyContactMoved(ContactListType listType, UidGroup oldGroup,
                UidGroup newGroup, UidUser uid, EIMUser user, boolean newGroupCreated, boolean oldGroupRemoved) {
            if (newGroupCreated) {
                notifyGroupAdded(listType, newGroup);
            }
            if (isNotifyDisabled()) {
                if (false == noPersistentStore) {
                    try {
                        user = getUser(uid);
                    } catch (EIMExceptionContainer ex) {
                        logError("Stored user is missing when trying to notify for its addition", ex);
                        return;
                    }
                }
                notifier.dispatchEvent(new EIMEventContactListContactMove(
                        listType.getType(), user.getName(), newGroup.getName(), oldGroup.getName()));
            } else {
                sink.onContactAdded(listType, createContact(listType, newGroup, uid, user));
                sink.onContactRemoved(listType, createContact(listType, oldGroup, uid, user));
            }
            if (oldGroupRemoved) {
                notifyGroupRemoved(listType, oldGroup);
            }
        }

        /**
         * Mode 1 sends a status event and mode 0 a details event. Listeners get no event for any
         * other mode, while the sink is called for every mode with a fresh contact wrapper.
         */
        public void notifyContactChanged(ContactListType listType, UidGroup group, UidUser uid, EIMUser user,
                int mode, Object value) {
            if (isNotifyDisabled()) {
                final String contact = uid.getName();
                if (mode == 1) {
                    notifier.dispatchEvent(new EIMEventContactListContactChangeStatus(contact, (EIMStatus) value));
                } else if (mode == 0) {
                    notifier.dispatchEvent(new EIMEventContactListContactChangeDetails(contact, (EIMDetailsUser) value));
                }
            } else {
                sink.onContactChanged(listType, createContact(listType, group, uid, user));
            }
        }

        /**
         * Listener events name the owner by store.getOwnUid(), read without the lock. The sink
         * receives only the mode and must fetch the new value itself.
         */
        public void notifyOwnerChanged(int mode, Object value) {
            if (isNotifyDisabled()) {
                final String ownerUid = store.getOwnUid().getName();
                if (mode == 1) {
                    notifier.dispatchEvent(new EIMEventContactListOwnerChangeStatus(ownerUid, (EIMStatus) value));
                } else if (mode == 0) {
                    notifier.dispatchEvent(new EIMEventContactListOwnerChangeDetails(ownerUid, (EIMDetailsUser) value));
                }
            } else {
                sink.onOwnerChanged(mode);
            }
        }

        public void notifyGroupAdded(ContactListType listType, UidGroup group) {
            if (isNotifyDisabled()) {
                notifier.dispatchEvent(new EIMEventContactListGroupAdd(listType.getType(), group.getName()));
            } else {
                sink.onGroupAdded(listType, wrapGroup(group));
            }
        }

        /**
         * In the sink branch, group removal is reported through onGroupChanged.
         */
        public void notifyGroupRemoved(ContactListType listType, UidGroup group) {
            if (isNotifyDisabled()) {
                notifier.dispatchEvent(new EIMEventContactListGroupRemove(listType.getType(), group.getName()));
            } else {
                sink.onGroupChanged(listType, wrapGroup(group));
            }
        }

        /**
         * In the sink branch, a rename is reported through onGroupRemoved with a pair wrapper of
         * old and new group.
         */
        public void notifyGroupRenamed(ContactListType listType, UidGroup oldGroup, UidGroup newGroup) {
            if (isNotifyDisabled()) {
                notifier.dispatchEvent(new EIMEventContactListGroupRename(
                        listType.getType(), oldGroup.getName(), newGroup.getName()));
            } else {
                sink.onGroupRemoved(listType, wrapGroupPair(oldGroup, newGroup));
            }
        }

    }

    /**
     * Validates one list type's requests against the capabilities and the cached store. It then
     * either sends protocol messages through sender or applies the change locally through the
     * manager's update methods. The decision uses state read under the read lock, and the send or
     * local change happens after the lock is released.
     */
    private class ContactListManipulator implements IManipulatorContact {

        /**
         * Fixed at construction, since ManipulatorRegistry creates one instance per type.
         */
        private ContactListType listType;

        private ContactListManipulator(ContactListType type) {
            this.listType = type;
        }

        @Override
        public int getListType() {
            return listType.getTypeValue();
        }

        private void checkInitialized() throws java.lang.IllegalStateException {
            if (false == initialized) {
                throw new IllegalStateException("Contact list is not initialized yet");
            }
        }

        /**
         * The main list needs no capability here. Permit and deny lists require their list
         * capability, checked through caps.checkSupported.
         */
        private void checkListSupported() throws EIMExceptionUnsupported {
            if (listType.isPermit()) {
                caps.checkSupported(IEIMCaps.Cap.PermitList);
            } else if (listType.isDeny()) {
                caps.checkSupported(IEIMCaps.Cap.DenyList);
            }
        }

        /**
         * For the main list, or whenever a name is given, the group comes from store.createGroup.
         * A non-main list without a name gets the default group.
         */
        private UidGroup resolveGroup(String userGroup) throws EIMExceptionContainer {
            final UidGroup group;
            if (listType.isMain() || (null != userGroup)) {
                group = store.createGroup(listType, userGroup);
            } else {
                group = factory.getDefaultUidGroup();
            }
            return group;
        }

        public boolean addContactToList(String contact, String alias, String userGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            return addContactToList(contact, alias, userGroup, null);
        }

        /**
         * The checks run in order: initialization, list capability, UserAdd, owner rejection,
         * alias validation, and then the store checks under the read lock. The first failure
         * aborts before anything is sent or stored.
         */
        public boolean addContactToList(String contact, String alias, String userGroup, String invite)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            checkInitialized();
            checkListSupported();
            caps.checkSupported(IEIMCaps.Cap.UserAdd);
            // Built from the raw contact string before the lock. The owner check uses the same
            // store.isInContactList call as isOwner.
            UidUser uid = factory.createUidUser(contact);
            if (store.isInContactList(uid)) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.OwnerAsContact, "when add " + contact);
            }
            if (null != alias) {
                // The alias is checked by the factory with mode 2 only when one is given.
                factory.validateString(alias, 2);
            }
            Set<UidGroup> groups = null;
            final UidGroup newGroup;
            EIMUser addedUser;
            boolean added;
            try {
                readLock.lock();
                if (logDetailsEnabled) {
                    logDebug("Request Add User: '" + contact + '\'');
                }
                newGroup = resolveGroup(userGroup);
                // Permit and deny lists accept only their default group; a named group on those
                // lists is refused.
                if (false == listType.isMain()) {
                    if (false == newGroup.isDefaultGroup()) {
                        throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserAdd, "over non default group " + newGroup);
                    }
                }
                // Without multi-group support, a user already counted in one or more groups is
                // refused. A lookup failure counts as -1 and lets a new user through.
                if (false == caps.isSupported(IEIMCaps.Cap.UserInMultipleGroup)) {
                    int index;
                    try {
                        index = store.getUserIndex(listType, uid);
                    } catch (EIMExceptionContainer ex) {
                        index = -1;
                    }
                    if (0 < index) {
                        throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserInMultipleGroup,
                                "with user " + uid + " found in " + index + " groups");
                    }
                }
                // Adding to a group the user is already in fails with container code 22.
                if (store.containsUserInGroup(listType, uid, newGroup)) {
                    throw new EIMExceptionContainer(22, newGroup, uid);
                }
                if (false == isUserAlwaysInDefaultGroup(listType)) {
                    if (newGroup.isDefaultGroup()) {
                        // With an exclusive default group, a user who already sits in other groups
                        // may not join the default one. A failed lookup means the user is new and
                        // is allowed.
                        try {
                            if (store.getUserIndex(listType, uid) > 0) {
                                throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserAlwaysInGroup,
                                        "User " + uid + " already exists in other group(s) and "
                                        + "cannot be added to the default exclusive group");
                            }
                        } catch (EIMExceptionContainer ignore) {
                        }
                    }
                }
                // An existing stored user is reused. Otherwise a new one is created, carrying the
                // alias as details when given, and added is set so the group set below starts
                // empty.
                try {
                    addedUser = store.getUser(uid);
                    added = false;
                } catch (EIMExceptionContainer ex) {
                    if (null != alias) {
                        addedUser = factory.createUser(uid, EIMDetailsUser.createDetailsAlias(alias));
                    } else {
                        addedUser = factory.createUser(uid);
                    }
                    added = true;
                }
                // For server-handled lists without single-list manipulation, the message needs the
                // user's complete resulting group set. For example, a user in {A} added to B gives
                // {A, B}, and a new user added to B gives {B}.
                if (isListSupported(listType) && false == caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    if (added) {
                        groups = new LinkedHashSet<UidGroup>();
                    } else {
                        try {
                            groups = getGroupsOfUid(listType, uid);
                        } catch (EIMExceptionContainer ex) {
                            groups = new LinkedHashSet<UidGroup>();
                        }
                    }
                    groups.add(newGroup);
                }
            } finally {
                readLock.unlock();
            }
            // Server-handled lists send a message, wrapped as UserUpdateComplex when the full
            // group set is needed. The store changes only later, through the manager's update
            // methods; other lists are updated locally right away.
            if (isListSupported(listType)) {
                UserAddMessage addMessage = new UserAddMessage(listType, addedUser, newGroup, invite);
                if (caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    sender.onEvent(addMessage);
                } else {
                    sender.onEvent(new UserUpdateComplex(addMessage, groups));
                }
            } else {
                addUserToList(listType, addedUser, newGroup);
            }
            return true;
        }

        /**
         * Copies only on the main list and needs both UserCopy and UserInMultipleGroup. The user
         * must already be stored, since getUser throws otherwise, and must not yet be in the
         * target group (code 22).
         */
        public boolean copyContact(String contact, String userGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            checkInitialized();
            if (false == listType.isMain()) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserCopy, "in list " + listType);
            }
            caps.checkSupported(IEIMCaps.Cap.UserCopy);
            caps.checkSupported(IEIMCaps.Cap.UserInMultipleGroup);
            UidUser uid = factory.createUidUser(contact);
            if (store.isInContactList(uid)) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.OwnerAsContact, "when copy " + contact);
            }
            Set<UidGroup> groups = null;
            final EIMUser copiedUser;
            final UidGroup newGroup;
            try {
                readLock.lock();
                if (logDetailsEnabled) {
                    logDebug("Request copy User: '" + contact + '\'');
                }
                copiedUser = store.getUser(uid);
                newGroup = store.createGroup(listType, userGroup);
                if (store.containsUserInGroup(listType, uid, newGroup)) {
                    throw new EIMExceptionContainer(22, newGroup, uid);
                }
                // With an exclusive default group, copying is refused both into the default group
                // and for a user who is currently in it.
                if (false == isUserAlwaysInDefaultGroup(listType)) {
                    if (newGroup.isDefaultGroup()
                            || store.containsUserInGroup(listType, uid, factory.getDefaultUidGroup())) {
                        throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserAlwaysInGroup,
                                "Can't copy " + uid + " from/to default group");
                    }
                }
                // The group set sent with UserUpdateComplex is the user's current groups plus the
                // target; for example, {A} copied to B gives {A, B}.
                if (isListSupported(listType) && false == caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    groups = getGroupsOfUid(listType, uid);
                    groups.add(newGroup);
                }
            } finally {
                readLock.unlock();
            }
            if (isListSupported(listType)) {
                UserAddMessage addMessage = new UserAddMessage(listType, copiedUser, newGroup, null);
                if (caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    sender.onEvent(addMessage);
                } else {
                    sender.onEvent(new UserUpdateComplex(addMessage, groups));
                }
            } else {
                addUserToList(listType, copiedUser, newGroup);
            }
            return true;
        }

        /**
         * Moves only on the main list and needs UserMove. Without UserMoveCustom the move becomes
         * an add plus a ContactInviteEvent, which also requires UserInMultipleGroup.
         */
        public boolean moveContact(String contact, String oldGroup, String newGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            checkInitialized();
            if (false == listType.isMain()) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserMove, "in list " + listType);
            }
            caps.checkSupported(IEIMCaps.Cap.UserMove);
            if (false == caps.isSupported(IEIMCaps.Cap.UserMoveCustom)) {
                if (false == caps.isSupported(IEIMCaps.Cap.UserInMultipleGroup)) {
                    throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserInMultipleGroup);
                }
            }
            UidUser uid = factory.createUidUser(contact);
            if (store.isInContactList(uid)) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.OwnerAsContact, "when move " + contact);
            }
            final boolean alwaysInDefault = isUserAlwaysInDefaultGroup(listType);
            Set<UidGroup> groupsBefore = null;
            Set<UidGroup> groupsAfter = null;
            final EIMUser copiedUser;
            final UidGroup sourceGroup;
            final UidGroup destGroup;
            int index;
            try {
                readLock.lock();
                if (logDetailsEnabled) {
                    logDebug("Request move User: '" + contact + '\'');
                }
                copiedUser = store.getUser(uid);
                sourceGroup = store.createGroup(listType, oldGroup);
                // The user must be in the source group (container code 21) and not yet in the
                // destination (code 22).
                if (!store.containsUserInGroup(listType, uid, sourceGroup)) {
                    throw new EIMExceptionContainer(21, sourceGroup, uid);
                }
                destGroup = store.createGroup(listType, newGroup);
                if (store.containsUserInGroup(listType, uid, destGroup)) {
                    throw new EIMExceptionContainer(22, destGroup, uid);
                }
                // A failure to count the user's groups is logged and read as 0.
                try {
                    index = store.getUserIndex(listType, uid);
                } catch (Exception ex) {
                    logWarning("User without group!", ex);
                    index = 0;
                }
                // For UserUpdateComplex, groupsBefore holds the user's groups with the source
                // replaced by the destination. For example, {A, B} moving A to C gives {B, C}. An
                // exclusive default destination gives just {default}.
                if (isListSupported(listType) && false == caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    if (alwaysInDefault || false == destGroup.isDefaultGroup()) {
                        groupsBefore = getGroupsOfUid(listType, uid);
                        groupsBefore.remove(sourceGroup);
                    } else {
                        groupsBefore = new HashSet<UidGroup>(1);
                    }
                    groupsBefore.add(destGroup);
                } else if (false == alwaysInDefault && index > 1 && destGroup.isDefaultGroup()) {
                    groupsAfter = getGroupsOfUid(listType, uid);
                    groupsAfter.remove(sourceGroup);
                }
            } finally {
                readLock.unlock();
            }
            if (isListSupported(listType)) {
                if (null != groupsAfter) {
                    // These ContactInviteEvents go out before the move message, each with index +
                    // 1.
                    for (UidGroup group : groupsAfter) {
                        sender.onEvent(new ContactInviteEvent(listType, copiedUser, group, index + 1));
                    }
                }
                if (caps.isSupported(IEIMCaps.Cap.UserMoveCustom)) {
                    UserMoveMessage moveMesage = new UserMoveMessage(listType, copiedUser, sourceGroup, destGroup);
                    if (caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        sender.onEvent(moveMesage);
                    } else {
                        sender.onEvent(new UserUpdateComplex(moveMesage, groupsBefore));
                    }
                } else {
                    // Add to the destination plus an invite event for the source with index + 1.
                    // With single-list manipulation, either half is left out when its group is the
                    // exclusive default group.
                    UserAddMessage addMessage = new UserAddMessage(listType, copiedUser, destGroup, null);
                    ContactInviteEvent inviteMessage = new ContactInviteEvent(listType, copiedUser, sourceGroup, index + 1);
                    if (caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        if (true == alwaysInDefault || false == destGroup.isDefaultGroup()) {
                            sender.onEvent(addMessage);
                        }
                        if (true == alwaysInDefault || false == sourceGroup.isDefaultGroup()) {
                            sender.onEvent(inviteMessage);
                        }
                    } else {
                        // Both complex messages carry the same groupsBefore set computed above.
                        sender.onEvent(new UserUpdateComplex(addMessage, groupsBefore));
                        sender.onEvent(new UserUpdateComplex(inviteMessage, groupsBefore));
                    }
                }
            } else {
                // Lists not handled by the server are moved locally, including empty-group removal
                // and notification.
                moveUidToGroup(listType, uid, sourceGroup, destGroup);
            }
            return true;
        }

        /**
         * Needs UserRemove and, for permit or deny, the list capability. Those lists accept only
         * their default group, and the user must be stored and in the group (code 21).
         */
        public boolean removeContact(String contact, String userGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            checkInitialized();
            checkListSupported();
            caps.checkSupported(IEIMCaps.Cap.UserRemove);
            final UidUser uid = factory.createUidUser(contact);
            Set<UidGroup> groupsBefore = null;
            final UidGroup destGroup;
            final EIMUser droppedUser;
            int index;
            try {
                readLock.lock();
                if (logDetailsEnabled) {
                    logDebug("Request Remove User: '" + contact + '\'');
                }
                destGroup = resolveGroup(userGroup);
                if (false == listType.isMain()) {
                    if (false == destGroup.isDefaultGroup()) {
                        throw new EIMExceptionUnsupported(IEIMCaps.Cap.UserRemove, "over non default group " + destGroup);
                    }
                }
                droppedUser = store.getUser(uid);
                if (!store.containsUserInGroup(listType, uid, destGroup)) {
                    throw new EIMExceptionContainer(21, destGroup, uid);
                }
                try {
                    index = store.getUserIndex(listType, uid);
                } catch (Exception ex) {
                    logWarning("User without group!", ex);
                    index = 0;
                }
                // For UserUpdateComplex, groupsBefore is the user's groups without the target; for
                // example, {A, B} removing A gives {B}.
                if (isListSupported(listType) && false == caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    groupsBefore = getGroupsOfUid(listType, uid);
                    groupsBefore.remove(destGroup);
                }
            } finally {
                readLock.unlock();
            }
            if (isListSupported(listType)) {
                // Unlike moveContact, the removal message carries the unmodified group count
                // index.
                ContactInviteEvent inviteMessage = new ContactInviteEvent(listType, droppedUser, destGroup, index);
                if (caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    sender.onEvent(inviteMessage);
                } else {
                    sender.onEvent(new UserUpdateComplex(inviteMessage, groupsBefore));
                }
            } else {
                // Local removal goes through addUidToList, which updates the store and notifies.
                addUidToList(listType, uid, destGroup);
                // the contact is gone from every list, so its picture is no longer needed
                if (false == isUidKnown(uid)) {
                    cleanup.deletePictureOf(uid);
                }
            }
            return true;
        }

        /**
         * Adds only on the main list, needs GroupAdd, and refuses the default group name and an
         * existing group (container code 12).
         */
        public boolean addGroup(String newGroup)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            checkInitialized();
            if (false == listType.isMain()) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.GroupAdd, "in list " + listType);
            }
            caps.checkSupported(IEIMCaps.Cap.GroupAdd);
            UidGroup uidGroup = factory.createUidGroup(newGroup);
            if (uidGroup.isDefaultGroup()) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.GroupAdd, "over default group " + uidGroup);
            }
            try {
                readLock.lock();
                if (logDetailsEnabled) {
                    logDebug("Request Add Group: '" + newGroup + '\'');
                }
                if (store.containsEntry(listType, uidGroup)) {
                    throw new EIMExceptionContainer(12, uidGroup);
                }
            } finally {
                readLock.unlock();
            }
            // With GroupEmpty support the server is asked to create the group. Otherwise it is
            // added only to the local model and announced.
            if (caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                sender.onEvent(new GroupAddCommand(listType, uidGroup));
            } else {
                addGroupToList(listType, uidGroup);
            }
            return true;
        }

        /**
         * Removes a main-list group by name, never the default group. Without single-list
         * manipulation, every member's remaining group set is collected so one batch command can
         * carry them all.
         */
        public boolean removeGroup(String groupName)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            checkInitialized();
            if (false == listType.isMain()) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.GroupRemove, "in list " + listType);
            }
            caps.checkSupported(IEIMCaps.Cap.GroupRemove);
            Map<UidUser, Set<UidGroup>> map = null;
            int count = -1;
            final UidGroup group;
            try {
                readLock.lock();
                if (logDetailsEnabled) {
                    logDebug("Request Remove Group: '" + groupName + '\'');
                }
                group = store.createGroup(listType, groupName);
                if (group.isDefaultGroup()) {
                    throw new EIMExceptionUnsupported(IEIMCaps.Cap.GroupRemove, "over default group " + group);
                }
                if (false == caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    map = new HashMap<UidUser, Set<UidGroup>>();
                    // For example, member u1 in {G, H}, with G being removed, maps to {H}.
                    for (UidUser uid : (Set<UidUser>) store.getEntriesIn(listType, group)) {
                        Set<UidGroup> groups = getGroupsOfUid(listType, uid);
                        groups.remove(group);
                        map.put(uid, groups);
                    }
                }
                // The member count is read only when a capability depends on it; otherwise count
                // stays -1, and neither the local removal nor the non-empty check below applies.
                if (false == caps.isSupported(IEIMCaps.Cap.RemoveNonemptyGroup)
                        || false == caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                    count = store.getEntryCount(listType, group);
                }
            } finally {
                readLock.unlock();
            }
            // An empty group on a server without GroupEmpty is removed locally only. A non-empty
            // group is refused when RemoveNonemptyGroup is missing. For example, 3 members with
            // GroupEmpty but without RemoveNonemptyGroup throws.
            if (false == caps.isSupported(IEIMCaps.Cap.GroupEmpty) && count == 0) {
                removeGroupFromList(listType, group);
            } else {
                if (false == caps.isSupported(IEIMCaps.Cap.RemoveNonemptyGroup) && count > 0) {
                    throw new EIMExceptionUnsupported(IEIMCaps.Cap.RemoveNonemptyGroup,
                            " over group " + group + " with " + count + " users");
                }
                GroupRemoveCommand overFlow = new GroupRemoveCommand(listType, group);
                if (false == caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    GroupRemoveBatchCommand batch = new GroupRemoveBatchCommand(overFlow, map);
                    sender.onEvent(batch);
                } else {
                    sender.onEvent(overFlow);
                }
            }
            return true;
        }

        /**
         * Renames a main-list group; neither the old nor the new name may be the default group,
         * and the new name must not exist yet (code 12).
         */
        public boolean renameGroup(String oldGroupName, String newGroupName)
                throws java.lang.NullPointerException, java.lang.IllegalArgumentException,
                       java.lang.IllegalStateException, EIMException {
            checkInitialized();
            if (false == listType.isMain()) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.GroupRename, "in list " + listType);
            }
            caps.checkSupported(IEIMCaps.Cap.GroupRename);
            final UidGroup destGroup = factory.createUidGroup(newGroupName);
            if (destGroup.isDefaultGroup()) {
                throw new EIMExceptionUnsupported(IEIMCaps.Cap.GroupRename, "over default group " + destGroup);
            }
            Map<UidUser, Set<UidGroup>> map = null;
            boolean overflow = false;
            final UidGroup sourceGroup;
            try {
                readLock.lock();
                if (logDetailsEnabled) {
                    logDebug("Request Rename Group: '" + oldGroupName + "' -> '" + newGroupName + '\'');
                }
                sourceGroup = store.createGroup(listType, oldGroupName);
                if (sourceGroup.isDefaultGroup()) {
                    throw new EIMExceptionUnsupported(IEIMCaps.Cap.GroupRename, "over default group " + sourceGroup);
                }
                if (store.containsEntry(listType, destGroup)) {
                    throw new EIMExceptionContainer(12, destGroup);
                }
                // Without GroupEmpty support, an empty source group is renamed only in the local
                // model, and no member map is built.
                if (false == caps.isSupported(IEIMCaps.Cap.GroupEmpty)) {
                    if (0 >= store.getEntryCount(listType, sourceGroup)) {
                        overflow = true;
                    }
                }
                if (false == overflow) {
                    if (false == caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                        map = new HashMap<UidUser, Set<UidGroup>>();
                        // For example, member u1 in {G, H}, with G renamed to K, maps to {H, K}.
                        // The map travels inside a GroupRemoveBatchCommand wrapping the rename
                        // command.
                        for (UidUser uid : (Set<UidUser>) store.getEntriesIn(listType, sourceGroup)) {
                            Set<UidGroup> groups = getGroupsOfUid(listType, uid);
                            groups.remove(sourceGroup);
                            groups.add(destGroup);
                            map.put(uid, groups);
                        }
                    }
                }
            } finally {
                readLock.unlock();
            }
            if (overflow) {
                renameGroupInList(listType, sourceGroup, destGroup);
            } else {
                GroupRenameCommand overFlow = new GroupRenameCommand(listType, sourceGroup, destGroup);
                if (caps.isSupported(IEIMCaps.Cap.SingleListManipulation)) {
                    sender.onEvent(overFlow);
                } else {
                    sender.onEvent(new GroupRemoveBatchCommand(overFlow, map));
                }
            }
            return true;
        }
    }

    /**
     * All three log helpers prefix the client ident and log to the CONTACT_LIST module; the two
     * error helpers also attach the exception.
     */
    private void logDebug(String message) {
        log.traceInfo(EIMLogger.LogModule.CONTACT_LIST, ident + ": " + message);
    }

    private void logError(String message, Exception error) {
        log.traceWarnWithError(EIMLogger.LogModule.CONTACT_LIST, ident + ": " + message, error);
    }

    private void logWarning(String message, Exception error) {
        log.traceErrWithError(EIMLogger.LogModule.CONTACT_LIST, ident + ": " + message, error);
    }

    /**
     * A user whose lookup fails counts as unavailable instead of raising an error.
     */
    @Override
    public boolean isAvailable(UidUser uid) {
        try {
            return isUserValid(uid);
        } catch (EIMExceptionContainer ex) {
            return false;
        }
    }

    /**
     * Sends a GetDetailsMessage only while the owner is online, and only when no request for the
     * uid is pending. The uid is recorded before sending so that concurrent calls are collapsed.
     */
    @Override
    public void refresh(final UidUser uid) throws EIMExceptionNet {
        if (false == getOwnerState().isOnline()) {
            return;
        }
        // The contains check and the add run under one monitor, so two threads cannot both decide
        // to send for the same uid.
        synchronized (pendingDetails) {
            if (false == pendingDetails.contains(uid)) {
                pendingDetails.add(uid);
            } else {
                if (logDetailsEnabled) {
                    logDebug("Details are currently requesting for: " + uid);
                }
                return;
            }
        }
        final GetDetailsMessage event = new GetDetailsMessage(uid);
        try {
            sender.onEvent(event);
        } catch (EIMExceptionNet ex) {
            cancelDetailsRequest(uid);
            throw ex;
        } catch (RuntimeException ex) {
            cancelDetailsRequest(uid);
            throw ex;
        }

    }

    /**
     * Called when details arrive or sending fails. Removing a uid that is not pending changes
     * nothing and logs nothing.
     */
    private void cancelDetailsRequest(final UidUser uid) {
        synchronized (pendingDetails) {
            boolean removed = pendingDetails.remove(uid);
            if (logDetailsEnabled && removed) {
                logDebug("Removed pending details request for user: " + uid);
            }
        }
    }

}
