/*
 * Stores one owner's presence data and contact lists in a database. Every read or write builds a
 * SqlStatement, naming either a stored procedure or a named query and carrying the owner's numeric
 * id, and hands it to the EIMDBExecutor. The owner id is resolved once in the constructor and
 * reused by every later statement, so an instance serves a single client identity. The owner's
 * state is also kept in a cache guarded by the instance monitor; reads fill it, and writes set it
 * before calling the database. Executor failures are mostly rethrown as the unchecked
 * DbStorageException naming the client, but two reads log the error and return an empty result
 * instead. Result maps are turned into status, picture and detail objects by shared static helpers
 * at the end.
 */
package com.zalrelix.eim.storage;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UserDirectory;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.storage.SqlStatement.StatementType;
import com.zalrelix.eim.util.EIMChecksum;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Database-backed storage for one owner. Besides ownerId, the only mutable state is the cached
 * owner state, and every access to it happens under the instance's own monitor.
 */
public class EIMStorageDataDB extends EIMStorageData {

    protected static final EIMLogger LOG = EIMLogger.getInstance();
    protected static final LogModule LOC = LogModule.STORAGE_DB;
    /**
     * Read once when the class loads, so a later change to this module's log level is not
     * reflected here.
     */
    protected static final boolean toTRACE = LOG.canLogInfo(LOC);

    /**
     * Contact procedures. The start and finish pair brackets the full list rewrite in
     * contactListUpdate, and the others each serve a single read or write method below.
     */
    protected static final String SP_START_LAST_UPDATE_CL = "sp_start_last_update_cl";
    protected static final String SP_FINISH_LAST_UPDATE_CL = "sp_finish_last_update_cl";
    protected static final String SP_ADD_CONTACT = "sp_add_contact";
    protected static final String SP_BIND_CONTACT = "sp_bind_contact";
    protected static final String SP_UNBIND_CONTACT = "sp_unbind_contact";
    protected static final String SP_HAS_CONTACT = "sp_has_contact";
    protected static final String SP_HAS_CONTACT_IN_CONTACT_LIST = "sp_has_contact_in_cl";
    protected static final String SP_HAS_CONTACT_IN_GROUP = "sp_has_contact_in_group";
    protected static final String SP_GET_STORED_CONTACT = "sp_get_stored_contact";
    protected static final String SP_GET_COUNT_CONTACT = "sp_get_count_contact";
    protected static final String SP_GET_COUNT_CONTACT_IN_CL = "sp_get_count_contact_in_cl";
    protected static final String SP_GET_COUNT_CONTACT_IN_GROUP = "sp_get_count_contact_in_group";
    protected static final String SP_GET_LIST_CONTACT = "sp_get_list_contact";
    protected static final String SP_GET_LIST_CONTACT_IN_CL = "sp_get_list_contact_in_cl";
    protected static final String SP_GET_LIST_CONTACT_IN_GROUP = "sp_get_list_contact_in_group";
    protected static final String SP_UPDATE_CONTACT_STATUS = "sp_update_contact_status";
    protected static final String SP_UPDATE_CONTACT_PICTURE = "sp_update_contact_picture";
    protected static final String SP_GET_CONTACT_STATUS_STATE = "sp_get_contact_status_state";
    protected static final String SP_GET_CONTACT_STATUS_MESSAGE = "sp_get_contact_status_message";
    protected static final String SP_GET_CONTACT_TIMESTAMP = "sp_get_contact_timestamp";
    protected static final String SP_GET_CONTACT_STATUS = "sp_get_contact_status";
    protected static final String SP_GET_CONTACT_PICTURE = "sp_get_contact_picture";

    /**
     * Group procedures, each called with the owner id and a contact list, plus a group, group name
     * or group details as needed.
     */
    protected static final String SP_ADD_GROUP = "sp_add_group";
    protected static final String SP_DELETE_GROUP = "sp_delete_group";
    protected static final String SP_REPLACE_GROUP = "sp_replace_group";
    protected static final String SP_HAS_GROUP = "sp_has_group";
    protected static final String SP_GET_COUNT_GROUP = "sp_get_count_group";
    protected static final String SP_GET_COUNT_GROUP_FOR_CONTACT = "sp_get_count_group_for_contact";
    protected static final String SP_GET_GROUP_DETAILS = "sp_get_group_details";
    protected static final String SP_GET_GROUP_BY_DETAILS = "sp_get_group_by_details";
    protected static final String SP_GET_LIST_GROUP_IN_CL = "sp_get_list_group_in_cl";
    protected static final String SP_GET_LIST_GROUP_FOR_CONTACT = "sp_get_list_group_for_contact";

    /**
     * Owner-scoped procedures, each called with the owner id; the timestamp procedure also takes a
     * time selector set on the statement.
     */
    protected static final String SP_ADD_OWNER = "sp_add_owner";
    protected static final String SP_DELETE_OWNER = "sp_delete_owner";
    protected static final String SP_GET_ID_OWNER = "sp_get_id_owner";
    protected static final String SP_GET_LIST_OWNER = "sp_list_owner";
    protected static final String SP_UPDATE_OWNER_STATUS = "sp_update_owner_status";
    protected static final String SP_UPDATE_OWNER_STATE = "sp_update_owner_state";
    protected static final String SP_UPDATE_OWNER_PICTURE = "sp_update_owner_picture";
    protected static final String SP_GET_OWNER_STATUS_STATE = "sp_get_owner_status_state";
    protected static final String SP_GET_OWNER_STATUS_MESSAGE = "sp_get_owner_status_message";
    protected static final String SP_GET_OWNER_TIMESTAMP = "sp_get_owner_timestamp";
    protected static final String SP_GET_OWNER_STATUS = "sp_get_owner_status";
    protected static final String SP_GET_OWNER_PICTURE = "sp_get_owner_picture";

    /**
     * Result keys for a status row; statusFromMap looks up exactly these names in a procedure or
     * query result.
     */
    protected static final String PROP_STATUS_STATE = "status";
    protected static final String PROP_STATUS_MESSAGE = "status_message";
    protected static final String PROP_STATUS_TIME_LOGIN = "time_login";
    protected static final String PROP_STATUS_TIME_STATUS = "time_status";

    protected static final String PROP_STATUS_TIME_IDLE = "time_idle";
    /**
     * Passed to the status procedures as the keys of the returned map, so that statusFromMap can
     * read the same names back.
     */
    protected static final String[] LIST_PROP_STATUS =
            {PROP_STATUS_STATE, PROP_STATUS_MESSAGE, PROP_STATUS_TIME_LOGIN, PROP_STATUS_TIME_STATUS, PROP_STATUS_TIME_IDLE};
    protected static final String PROP_PICTURE_STATE = "picture_state";
    protected static final String PROP_PICTURE_CHECKSUM = "picture_checksum";
    protected static final String PROP_PICTURE_URL = "picture_url";
    /**
     * Key list for the picture procedures; pictureFromMap reads these three names from the result.
     */
    protected static final String[] LIST_PROP_PICTURE = {PROP_PICTURE_STATE, PROP_PICTURE_CHECKSUM, PROP_PICTURE_URL};
    /**
     * Every named-query identifier starts with this prefix; for example, QUERY_GET_CONTACT is
     * "query/GetContact".
     */
    private static final String QUERY_PREFIX = "query/";
    protected static final String QUERY_GET_OWNER_DETAILS = QUERY_PREFIX + "GetOwnerDetails";
    protected static final String QUERY_GET_CONTACT_DETAILS = QUERY_PREFIX + "GetContactDetails";
    protected static final String QUERY_GET_CONTACT = QUERY_PREFIX + "GetContact";
    protected static final String QUERY_UPDATE_OWNER_DETAILS = QUERY_PREFIX + "UpdateOwnerDetails";
    protected static final String QUERY_UPDATE_CONTACT_DETAILS = QUERY_PREFIX + "UpdateContactDetails";
    protected static final String QUERY_GET_CONTACT_BY_DETAILS = QUERY_PREFIX + "GetContactByDetails";
    /**
     * All user detail keys. Full detail reads select every one of them, and toDetailMap's
     * operation 1 writes each of them.
     */
    private static final Set<String> ALL_DETAIL_KEYS = EIMDetailsUser.getListKeyAll();
    /**
     * Shared, precomputed column set used for full detail selects, so that these calls do not
     * build a new DetailSet.
     */
    private static final DetailSet ALL_DETAIL_SET = new DetailSet(ALL_DETAIL_KEYS);

    /**
     * Detail keys plus picture and status keys, so that getUser can read a contact's details,
     * picture and status from one query result.
     */
    private static final Set<String> EXTENDED_KEYS;

    static {
        // Sized for all three sources up front. The LinkedHashSet keeps detail keys first, then
        // picture keys, then status keys, and keeps only the first occurrence of any key that
        // appears in more than one source.
        final Set<String> keys = new LinkedHashSet<>(
                EIMDetailsUser.getListKeyAll().size() + LIST_PROP_STATUS.length + LIST_PROP_PICTURE.length);
        keys.addAll(EIMDetailsUser.getListKeyAll());
        Collections.addAll(keys, LIST_PROP_PICTURE);
        Collections.addAll(keys, LIST_PROP_STATUS);
        // Wrapped as unmodifiable because the set is shared statically by every instance.
        EXTENDED_KEYS = Collections.unmodifiableSet(keys);
    }

    /**
     * Declared after the static block because EXTENDED_KEYS is assigned only there; an initializer
     * placed above the block would read the field before it is assigned.
     */
    private static final DetailSet EXTENDED_SET = new DetailSet(EXTENDED_KEYS);
    // instance members
    private EIMDBExecutor executor;
    /**
     * Cached owner state, guarded by this object's monitor. A null value means unknown and makes
     * the next getOwnerState query the database.
     */
    private EIMState cachedState = null;
    /**
     * Database id of the owner, loaded once from the client identity and passed into every
     * statement this instance builds.
     */
    private final long ownerId;

    /**
     * Rejects a null executor before loadOwnerId would use it. Because the owner lookup happens
     * here, constructing an instance needs a working database and an owner row for the identity.
     */
    public EIMStorageDataDB(EIMClientIdent ident, IEIMFactoryObject factory, EIMDBExecutor executor) {
        super(ident, factory);
        if (null == executor) {
            throw new NullPointerException("executor");
        }
        this.executor = executor;
        ownerId = loadOwnerId(ident, executor);
    }

    /**
     * Static so that the constructor can call it before the instance is in use. An SQL failure
     * becomes DbStorageException, while an EIMExceptionContainer is reported as an
     * IllegalStateException naming the owner as unregistered. Every path either assigns the
     * executor's result or throws, so the initial -1 is never returned.
     */
    private static long loadOwnerId(EIMClientIdent ident, EIMDBExecutor executor) {
        long ownerId = -1L;
        try {
            ownerId = executor.getOwnerId(ident);
        } catch (SQLException ex) {
            throw new DbStorageException(ident, ex);
        } catch (EIMExceptionContainer ex) {
            throw new IllegalStateException("Owner not registered: " + ident + " because of :" + ex.getMessage());
        }
        return ownerId;
    }

    /**
     * Requires the owner to be OFFLINE at start and throws otherwise. Because getOwnerState fills
     * the cache, this call also primes cachedState for later reads.
     */
    @Override
    public void initialize() throws IllegalStateException {
        final EIMState state = getOwnerState();
        if (state != EIMState.OFFLINE) {
            throw new IllegalStateException("Owner state is not reset: " + clientIdentify + ", state " + state);
        }
    }

    /**
     * Selects every known detail key for the owner and wraps the resulting map.
     */
    @Override
    public EIMDetailsUser getOwnerDetails() {
        final Map map = queryOwnerDetails(ALL_DETAIL_SET);
        return new EIMDetailsUser(map);
    }

    /**
     * The same DetailSet both picks the selected columns and tells the executor which keys to map
     * the result under, so the returned map holds only those keys. An SQL failure is wrapped with
     * the label "getOwnerDetail".
     */
    private Map queryOwnerDetails(DetailSet detailSet) {
        try {
            SqlStatement statement = SqlStatement.createWithDetails(QUERY_GET_OWNER_DETAILS, StatementType.QUERY, ownerId,
                    detailSet);
            return executor.executeQuerySelect(statement, detailSet);
        } catch (SQLException ex) {
            throw new DbStorageException("getOwnerDetail", clientIdentify, ex);
        }
    }

    /**
     * Queries a DetailSet holding only this key rather than loading all details; returns whatever
     * the result maps the key to, or null if it is absent.
     */
    @Override
    public Object getOwnerDetail(final String key) {
        Map map = queryOwnerDetails(new DetailSet(key));
        return map.get(key);
    }

    /**
     * Reads the status through a procedure and converts the map without removing entries, since
     * the map is not used afterwards.
     */
    @Override
    public EIMStatus getOwnerStatus() {
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_GET_OWNER_STATUS, StatementType.PROCEDURE, ownerId);
            return statusFromMap(executor.executeProcedureListObj(statement, LIST_PROP_STATUS), false);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * The lock guards only the cache, not the database call, so concurrent callers with an empty
     * cache may each run the query; the first one to finish sets the cached value, and a value
     * written meanwhile is kept.
     */
    @Override
    public EIMState getOwnerState() {
        // Fast path: a cached state is returned without any database round trip.
        synchronized (this) {
            if (null != cachedState) {
                return cachedState;
            }
        }
        Integer status = null;
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_GET_OWNER_STATUS_STATE,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId);
            // The database call runs outside the lock, so it does not block writers or other
            // readers.
            status = executor.executeProcedureInt(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
        // The state is converted and cached only when the function returns a value.
        if (null != status) {
            synchronized (this) {
                if (null == cachedState) {
                    cachedState = EIMState.fromMainStatus(status);
                }
                return cachedState;
            }
        } else {
            // A null result is reported instead of being cached as null, so the next call queries
            // the database again.
            throw new IllegalStateException("Can't get the owner's state for : " + clientIdentify);
        }
    }

    /**
     * Returns the function result as it stands, with null passed through; no cache is used for the
     * message.
     */
    @Override
    public String getOwnerStatusMessage() {
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_GET_OWNER_STATUS_MESSAGE,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId);
            return executor.executeProcedureStr(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /*
     * ownerTimeConstant - identification for procedure
    */
    private Date ownerTimeStamp(int ownerTimeConstant) {
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_GET_OWNER_TIMESTAMP,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId);
            // Selects which timestamp the shared procedure returns. The three public getters below
            // pass 1 for sign-on, 2 for status change and 3 for idle.
            statement.setTimeType(ownerTimeConstant);
            return executor.executeProcedureDate(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Sign-on time, selected with 1 through ownerTimeStamp.
     */
    @Override
    public Date getOwnerSignOnTimeStamp() {
        return ownerTimeStamp(1);
    }

    /**
     * Status-change time, selected with 2.
     */
    @Override
    public Date getOwnerStatusTimeStamp() {
        return ownerTimeStamp(2);
    }

    /**
     * Idle time, selected with 3.
     */
    @Override
    public Date getOwnerIdleTimeStamp() {
        return ownerTimeStamp(3);
    }

    /**
     * Uses the string-list form of the executor because every picture column is read as a String,
     * and pictureFromMap then parses the state, checksum and URL.
     */
    @Override
    public EIMPictureAttributes getOwnerPictureAttributes() {
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_GET_OWNER_PICTURE, StatementType.PROCEDURE, ownerId);
            return pictureFromMap(executor.executeProcedureListStr(statement, LIST_PROP_PICTURE), false);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * When the cached state is already the same object as the new one, the database is not touched
     * at all. Otherwise the cache is set before the write is sent, and cleared if the write fails.
     */
    @Override
    public void setOwnerState(EIMState state) {
        synchronized (this) {
            if (cachedState == state) {
                // nothing do if no new value
                return;
            }
            // Set before the write is sent, so concurrent getOwnerState callers already see the
            // new state.
            cachedState = state;
        }
        try {
            SqlStatement statement = SqlStatement.createWithState(SP_UPDATE_OWNER_STATE, StatementType.PROCEDURE, ownerId,
                    state);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            // Clears the cache only if no other thread has replaced the value in the meantime; the
            // next read then goes back to the database.
            forgetCachedState(state);
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            forgetCachedState(state);
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /** A failed write leaves no cached state that the database does not hold. */
    private synchronized void forgetCachedState(EIMState state) {
        // The identity check keeps a newer state that another thread set after this write began.
        if (cachedState == state) {
            cachedState = null;
        }
    }

    /**
     * Sets the cached state from the new status before the write, so getOwnerState answers from it
     * without a query. Unlike setOwnerState, it always sends the write, even when the state is
     * unchanged, because the status also carries a message and times.
     */
    @Override
    public void setOwnerStatus(EIMStatus status) {
        final EIMState state = status.getStateInt();
        synchronized (this) {
            if (cachedState != state) {
                cachedState = state;
            }
        }
        try {
            SqlStatement statement = SqlStatement.createWithStatus(SP_UPDATE_OWNER_STATUS, StatementType.PROCEDURE, ownerId,
                    status);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Writes the picture state, checksum and URL through one procedure; the owner cache is not
     * touched.
     */
    @Override
    public void setOwnerPictureAttributes(EIMPictureAttributes attributes) {
        try {
            SqlStatement statement = SqlStatement.createWithPicture(SP_UPDATE_OWNER_PICTURE, StatementType.PROCEDURE, ownerId,
                    attributes);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * The operation value selects how toDetailMap builds the update: 2 writes only the given
     * properties, and 1 writes every known key, using null for those not given. Any other value
     * throws IllegalArgumentException before a statement is built. Both failure kinds from the
     * update are rethrown as DbStorageException.
     */
    @Override
    public void changeOwnerDetails(EIMDetailsUser details, int operation) {
        if (null == details) {
            throw new NullPointerException("details");
        }
        DetailMap detailMap = toDetailMap(operation, details);
        SqlStatement statement = SqlStatement.createWithDetails(QUERY_UPDATE_OWNER_DETAILS, StatementType.QUERY, ownerId,
                detailMap);
        try {
            executor.executeQueryUpdate(statement);
        } catch (NoDataUpdatedException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (SQLException ex) {
            // The statement is included in the message so that the failed update can be read in
            // full.
            throw new DbStorageException("Query failed : " + statement, clientIdentify, ex);
        }
    }

    /**
     * Asks whether the group exists in that contact list; a null function result counts as false.
     */
    @Override
    public boolean hasGroup(ContactListType contactList, UidGroup group) {
        try {
            SqlStatement statement = SqlStatement.createWithGroup(SP_HAS_GROUP, StatementType.PROCEDURE_AS_FUNCTION, ownerId,
                    contactList, group);
            Boolean result = executor.executeProcedureBool(statement);
            return null != result ? result : false;
        } catch (SQLException ex) {
            throw new DbStorageException("hasGroup: " + contactList + '/' + group, clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Groups added here are stored with the flag false, while contactListUpdate stores its groups
     * with true.
     */
    @Override
    public void addGroup(ContactListType contactList, UidGroup group) throws EIMExceptionContainer {
        insertGroup(contactList, group, false);
    }

    /**
     * Only SQL failures are wrapped here; an EIMExceptionContainer from the executor reaches the
     * caller unchanged as a checked exception.
     */
    private void insertGroup(ContactListType contactList, UidGroup group, boolean expandable) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroupFlag(SP_ADD_GROUP, StatementType.PROCEDURE, ownerId,
                    contactList, group, expandable);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group, clientIdentify, ex);
        }
    }

    /**
     * Deletes the group from the given list with one procedure call; an EIMExceptionContainer
     * propagates as a checked exception.
     */
    @Override
    public void removeGroup(ContactListType contactList, UidGroup group) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroup(SP_DELETE_GROUP, StatementType.PROCEDURE, ownerId,
                    contactList, group);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group, clientIdentify, ex);
        }
    }

    /**
     * Replaces the group in one procedure call that receives both the old and the new group; the
     * error message lists the list, the old group and the new group.
     */
    @Override
    public void replaceGroup(ContactListType contactList, UidGroup group, UidGroup newGroup) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroupChange(SP_REPLACE_GROUP, StatementType.PROCEDURE, ownerId,
                    contactList, group, newGroup);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group + '|' + newGroup, clientIdentify, ex);
        }
    }

    /**
     * Looks up the stored details string for the name and builds the UidGroup from the name and
     * those details, which are null when nothing is stored.
     */
    @Override
    public UidGroup getGroupByName(ContactListType contactList, String uidName) throws EIMExceptionContainer {
        final String result = getGroupDetails(contactList, uidName);
        return factory.createUidGroup(uidName, result);
    }

    private String getGroupDetails(ContactListType contactList, String uidName) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroupName(SP_GET_GROUP_DETAILS, StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList, uidName);
            String result = executor.executeProcedureStr(statement);
            // An empty string is normalised to null, so callers see no details the same way for
            // null and "". For example, "" gives null and "abc" stays "abc".
            return null != result && result.length() <= 0 ? null : result;
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + uidName, clientIdentify, ex);
        }
    }

    /**
     * Reverse lookup from a details string to a group name; the result is returned unchanged, null
     * included.
     */
    private String getGroupByDetails(ContactListType contactList, String details) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroupAlt(SP_GET_GROUP_BY_DETAILS, StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList, details);
            return executor.executeProcedureStr(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + details, clientIdentify, ex);
        }
    }

    /**
     * Reverse of getGroupByName: finds the name that matches the details and pairs the two. If the
     * procedure returns null, that null is passed to the factory as the name.
     */
    @Override
    public UidGroup getUidGroupByNameAlternative(ContactListType contactList, String details) throws EIMExceptionContainer {
        final String uidName = getGroupByDetails(contactList, details);
        return factory.createUidGroup(uidName, details);
    }

    /**
     * A null count throws IllegalStateException rather than returning 0, so a missing result is
     * not mistaken for an empty list; both executor failure kinds become DbStorageException.
     */
    @Override
    public int getCountGroup(ContactListType contactList) {
        try {
            SqlStatement statement = SqlStatement.createWithContactList(SP_GET_COUNT_GROUP, StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList);
            Integer countGroup = executor.executeProcedureInt(statement);
            if (null != countGroup) {
                return countGroup;
            } else {
                throw new IllegalStateException("Can't get count group for list : " + contactList);
            }
        } catch (SQLException ex) {
            throw new DbStorageException(contactList.toString(), clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(contactList.toString(), clientIdentify, ex);
        }
    }

    /**
     * Counts the groups that hold the contact within the list. An EIMExceptionContainer propagates
     * here as a checked exception, unlike in the list-wide overload.
     */
    @Override
    public int getCountGroup(ContactListType contactList, UidUser uid) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithContactUser(SP_GET_COUNT_GROUP_FOR_CONTACT,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList, uid);
            Integer countGroup = executor.executeProcedureInt(statement);
            if (null != countGroup) {
                return countGroup;
            } else {
                throw new IllegalStateException("Can't get count group for list and user : " + contactList + "/" + uid);
            }
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/*/" + uid, clientIdentify, ex);
        }
    }

    @Override
    public boolean hasUser(UidUser uid) {
        try {
            SqlStatement statement = SqlStatement.createWithUser(SP_HAS_CONTACT, StatementType.PROCEDURE_AS_FUNCTION, ownerId,
                    uid);
            Boolean has_contact = executor.executeProcedureBool(statement);
            return null != has_contact ? has_contact : false;
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Same check narrowed to a single contact list; a null result again counts as false.
     */
    @Override
    public boolean hasUser(ContactListType contactList, UidUser uid) {
        try {
            SqlStatement statement = SqlStatement.createWithContactUser(SP_HAS_CONTACT_IN_CONTACT_LIST,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList, uid);
            Boolean has_contact = executor.executeProcedureBool(statement);
            return null != has_contact ? has_contact : false;
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/*/" + uid, clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Contacts added here are stored with the flag false, while contactListUpdate stores its
     * contacts with true.
     */
    @Override
    public void addUser(ContactListType contactList, EIMUser user, UidGroup group) throws EIMExceptionContainer {
        insertUser(contactList, user, group, false);
    }

    /**
     * Writes a contact in three steps: the membership row, then its status, then its details. Only
     * a failure in the first step is fatal; failures in the status and detail steps are logged and
     * skipped, so the contact remains stored.
     */
    private void insertUser(ContactListType contactList, EIMUser user, UidGroup group, boolean expandable) throws EIMExceptionContainer {
        UidUser uid = user.getUid();
        try {
            SqlStatement statement = SqlStatement.createWithGroupUserFlag(SP_ADD_CONTACT, StatementType.PROCEDURE, ownerId,
                    contactList, group, uid, expandable);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group + '/' + uid, clientIdentify, ex);
        }

        try {
            setUserStatus(uid, user.getStatus());
        } catch (EIMExceptionContainer ex) {
            LOG.traceWarnError(LOC, ex);
        } catch (Exception ex) {
            LOG.traceWarnError(LOC, ex);
        }

        final EIMDetailsUser details = user.getDetails();
        // Details are written only when there is at least one property, and operation 2 writes
        // just the keys that are present.
        if (null != details && details.getListProp().size() > 0) {
            try {
                changeUserDetails(uid, details, 2);
            } catch (EIMExceptionContainer ex) {
                LOG.traceWarnError(LOC, ex);
            } catch (Exception ex) {
                LOG.traceWarnError(LOC, ex);
            }
        }
    }

    /**
     * Links the contact to the group through the bind procedure; unlike addUser, it writes no
     * status or details.
     */
    @Override
    public void bindUser(ContactListType contactList, UidUser uid, UidGroup group) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroupUser(SP_BIND_CONTACT, StatementType.PROCEDURE, ownerId,
                    contactList, group, uid);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group + '/' + uid, clientIdentify, ex);
        }
    }

    /**
     * Removes the link between the contact and the group; the contact's other data is left as it
     * is.
     */
    @Override
    public void unbindUser(ContactListType contactList, UidUser uid, UidGroup group) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroupUser(SP_UNBIND_CONTACT, StatementType.PROCEDURE, ownerId,
                    contactList, group, uid);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group + '/' + uid, clientIdentify, ex);
        }
    }

    /**
     * Asks the database for the stored uid matching the given one and builds a fresh UidUser from
     * that string. A null answer raises IllegalStateException rather than returning null.
     */
    @Override
    public UidUser getStoredUidUser(UidUser uid) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUser(SP_GET_STORED_CONTACT, StatementType.PROCEDURE_AS_FUNCTION,
                    ownerId, uid);
            String storedUid = executor.executeProcedureStr(statement);
            if (null != storedUid) {
                return factory.createUidUser(storedUid);
            } else {
                throw new IllegalStateException(
                        "Error in getting real stored user for : " + uid + " for owner : " + clientIdentify);
            }
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }
    }

    /**
     * Selects the detail columns but maps the result with EXTENDED_SET, so the status and picture
     * values come back in the same row. An SQL failure is wrapped as DbStorageException.
     */
    @Override
    public EIMUser getUser(UidUser uid) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUserDetails(QUERY_GET_CONTACT, StatementType.QUERY, ownerId, uid,
                    ALL_DETAIL_SET);
            Map map = executor.executeQuerySelect(statement, EXTENDED_SET);
            // A null map means no such contact for this owner, which is reported as a checked
            // EIMExceptionContainer.
            if (null == map) {
                throw new EIMExceptionContainer(1, uid);
            }
            // Must run before new EIMDetailsUser(map): with removal on, statusFromMap and
            // pictureFromMap take their keys out, which leaves only detail entries in the map.
            final EIMStatus status = statusFromMap(map, true);
            final EIMPictureAttributes picture = pictureFromMap(map, true);
            EIMDetailsUser details = new EIMDetailsUser(map);
            return factory.createUser(uid, details, picture, status);
        } catch (SQLException ex) {
            throw new DbStorageException("getUser/" + uid, clientIdentify, ex);
        }
    }

    /**
     * Builds a one-entry DetailMap as the search criterion and returns the matching contact; a
     * null or empty result gives null.
     */
    @Override
    public UidUser getUidUserByDetail(String key, Object value) throws EIMExceptionContainer {
        final DetailMap details = new DetailMap(1);
        details.put(key, value);
        SqlStatement statement = SqlStatement.createWithDetails(QUERY_GET_CONTACT_BY_DETAILS, StatementType.QUERY, ownerId,
                details);
        try {
            // Uses the executor's single-string select, which yields the uid of the match rather
            // than a map.
            final String uid = executor.executeQuerySelect(statement);
            if (null != uid && uid.length() > 0) {
                return factory.createUidUser(uid);
            }
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
        return null;
    }

    /**
     * Selects every detail key for the contact; an unknown contact throws from queryUserDetails.
     */
    @Override
    public EIMDetailsUser getUserDetails(UidUser uid) throws EIMExceptionContainer {
        Map map = queryUserDetails(uid, ALL_DETAIL_SET);
        return new EIMDetailsUser(map);
    }

    /**
     * A null result map means the contact is unknown and is raised as a checked
     * EIMExceptionContainer; an SQL failure becomes DbStorageException.
     */
    private Map queryUserDetails(UidUser uid, DetailSet detailSet) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUserDetails(QUERY_GET_CONTACT_DETAILS, StatementType.QUERY,
                    ownerId, uid, detailSet);
            Map map = executor.executeQuerySelect(statement, detailSet);
            if (null != map) {
                return map;
            } else {
                throw new EIMExceptionContainer(1, uid);
            }
        } catch (SQLException ex) {
            throw new DbStorageException("getUserDetail/" + uid, clientIdentify, ex);
        }
    }

    /**
     * Queries a DetailSet holding only this key; the value is null if the key is absent from the
     * result.
     */
    @Override
    public Object getUserDetail(UidUser uid, String key) throws EIMExceptionContainer {
        final Map map = queryUserDetails(uid, new DetailSet(key));
        return map.get(key);
    }

    /**
     * Not cached, unlike the owner's state: each call queries the database, and a null result
     * throws IllegalStateException.
     */
    @Override
    public EIMState getUserState(UidUser uid) throws EIMExceptionContainer {
        Integer status = null;
        try {
            SqlStatement statement = SqlStatement.createWithUser(SP_GET_CONTACT_STATUS_STATE,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, uid);
            status = executor.executeProcedureInt(statement);
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }

        if (null != status) {
            return EIMState.fromMainStatus(status);
        } else {
            throw new IllegalStateException("Can't get contact' state for : " + uid);
        }
    }

    /**
     * Returns the function result unchanged, null included.
     */
    @Override
    public String getUserStatusMessage(UidUser uid) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUser(SP_GET_CONTACT_STATUS_MESSAGE,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, uid);
            return executor.executeProcedureStr(statement);
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }
    }

    /**
     * Uses the same selector as ownerTimeStamp, set on the statement before execution: 1 for
     * sign-on, 2 for status and 3 for idle.
     */
    private Date userTimeStamp(UidUser uid, int userTimeConstant) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUser(SP_GET_CONTACT_TIMESTAMP,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, uid);
            statement.setTimeType(userTimeConstant);
            return executor.executeProcedureDate(statement);
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }
    }

    @Override
    public Date getUserSignOnTimeStamp(UidUser uid) throws EIMExceptionContainer {
        return userTimeStamp(uid, 1);
    }

    @Override
    public Date getUserStatusTimeStamp(UidUser uid) throws EIMExceptionContainer {
        return userTimeStamp(uid, 2);
    }

    @Override
    public Date getUserIdleTimeStamp(UidUser uid) throws EIMExceptionContainer {
        return userTimeStamp(uid, 3);
    }

    /**
     * Converts the procedure's status map without removing entries, as the owner version does.
     */
    @Override
    public EIMStatus getUserStatus(UidUser uid) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUser(SP_GET_CONTACT_STATUS, StatementType.PROCEDURE, ownerId,
                    uid);
            return statusFromMap(executor.executeProcedureListObj(statement, LIST_PROP_STATUS), false);
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }
    }

    /**
     * Also called by insertUser right after a contact is stored.
     */
    @Override
    public void setUserStatus(UidUser uid, EIMStatus status) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUserStatus(SP_UPDATE_CONTACT_STATUS, StatementType.PROCEDURE,
                    ownerId, uid, status);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }
    }

    /**
     * Builds the update the same way as changeOwnerDetails. A NoDataUpdatedException here becomes
     * a checked EIMExceptionContainer carrying the contact's name, while other SQL failures become
     * DbStorageException.
     */
    @Override
    public void changeUserDetails(UidUser uid, EIMDetailsUser details, int operation) throws EIMExceptionContainer {
        DetailMap detailMap = toDetailMap(operation, details);
        SqlStatement statement = SqlStatement.createWithUserDetails(QUERY_UPDATE_CONTACT_DETAILS, StatementType.QUERY,
                ownerId, uid, detailMap);
        try {
            executor.executeQueryUpdate(statement);
        } catch (NoDataUpdatedException ex) {
            throw new EIMExceptionContainer(1, uid.getName(), ex);
        } catch (SQLException ex) {
            throw new DbStorageException("Query failed : " + statement, clientIdentify, ex);
        }
    }

    /**
     * Writes the contact's picture state, checksum and URL through one procedure.
     */
    @Override
    public void setUserPictureAttributes(UidUser uid, EIMPictureAttributes attributes) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUserPicture(SP_UPDATE_CONTACT_PICTURE, StatementType.PROCEDURE,
                    ownerId, uid, attributes);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }
    }

    /**
     * Reads the three picture columns as strings and parses them without removing entries.
     */
    @Override
    public EIMPictureAttributes getUserPictureAttributes(UidUser uid) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithUser(SP_GET_CONTACT_PICTURE, StatementType.PROCEDURE, ownerId,
                    uid);
            return pictureFromMap(executor.executeProcedureListStr(statement, LIST_PROP_PICTURE), false);
        } catch (SQLException ex) {
            throw new DbStorageException("*/*/" + uid, clientIdentify, ex);
        }
    }

    /**
     * True only when the contact belongs to that group of that list; a null function result counts
     * as false.
     */
    @Override
    public boolean hasRelation(ContactListType contactList, UidUser uid, UidGroup group) {
        try {
            SqlStatement statement = SqlStatement.createWithGroupUser(SP_HAS_CONTACT_IN_GROUP,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList, group, uid);
            Boolean hasContactInGroup = executor.executeProcedureBool(statement);
            return null != hasContactInGroup ? hasContactInGroup : false;
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group + '/' + uid, clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Rewrites the stored contact lists from the directory between a start procedure and a finish
     * procedure. Every group of every list is inserted, followed by every user in that group, all
     * with the flag that addGroup and addUser leave false. Any failure in between throws before
     * the finish procedure runs.
     */
    @Override
    public void contactListUpdate(UserDirectory directory) {
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_START_LAST_UPDATE_CL, StatementType.PROCEDURE,
                    ownerId);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }

        // Raw collection types: each element is cast to ContactListType, UidGroup, UidUser or
        // EIMUser as it is read.
        Set lists = directory.getUidLists();
        Map userMap = directory.getUserMap();
        try {
            for (Iterator i = lists.iterator(); i.hasNext();) {
                final ContactListType list = (ContactListType) i.next();
                Set groups = directory.getUidsInList(list);
                for (Iterator j = groups.iterator(); j.hasNext();) {
                    final UidGroup group = (UidGroup) j.next();
                    insertGroup(list, group, true);
                    Enumeration users = directory.getUsersInGroup(list, group);
                    for (; users.hasMoreElements(); ) {
                        UidUser uid = (UidUser) users.nextElement();
                        // The user object is looked up in the directory's map by uid. A uid
                        // missing from the map gives null, and insertUser then throws when it
                        // calls user.getUid().
                        EIMUser user = (EIMUser) userMap.get(uid);
                        insertUser(list, user, group, true);
                    }
                }
            }
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
        // Reached only after every group and user has been inserted.
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_FINISH_LAST_UPDATE_CL, StatementType.PROCEDURE,
                    ownerId);
            executor.executeProcedure(statement);
        } catch (SQLException ex) {
            throw new DbStorageException(clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Fetches the group names, then toUidGroups makes one details query per name, so three groups
     * cost four procedure calls in total.
     */
    @Override
    public Set getListUidGroup(ContactListType contactList) {
        try {
            SqlStatement statement = SqlStatement.createWithContactList(SP_GET_LIST_GROUP_IN_CL, StatementType.PROCEDURE,
                    ownerId, contactList);
            return toUidGroups(contactList, executor.executeProcedureListStr(statement));
        } catch (SQLException ex) {
            throw new DbStorageException(contactList.toString(), clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Same conversion for the groups that hold one contact; an EIMExceptionContainer from the name
     * query propagates as a checked exception.
     */
    @Override
    public Set getListUidGroup(ContactListType contactList, UidUser uid) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithContactUser(SP_GET_LIST_GROUP_FOR_CONTACT,
                    StatementType.PROCEDURE, ownerId, contactList, uid);
            return toUidGroups(contactList, executor.executeProcedureListStr(statement));
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/*/" + uid, clientIdentify, ex);
        }
    }

    /**
     * A null count throws IllegalStateException; executor failures become DbStorageException.
     */
    @Override
    public int getCountContact(ContactListType contactList) {
        try {
            SqlStatement statement = SqlStatement.createWithContactList(SP_GET_COUNT_CONTACT_IN_CL,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList);
            Integer countContact = executor.executeProcedureInt(statement);
            if (null != countContact) {
                return countContact;
            } else {
                throw new IllegalStateException("Can't get count contact for list : " + contactList);
            }
        } catch (SQLException ex) {
            throw new DbStorageException(contactList.toString(), clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Counts the contacts in one group of the list; a null count throws IllegalStateException.
     */
    @Override
    public int getCountUser(ContactListType contactList, UidGroup group) throws EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroup(SP_GET_COUNT_CONTACT_IN_GROUP,
                    StatementType.PROCEDURE_AS_FUNCTION, ownerId, contactList, group);
            Integer countContact = executor.executeProcedureInt(statement);
            if (null != countContact) {
                return countContact;
            } else {
                throw new IllegalStateException(
                        "Can't get count contact for list and group : " + contactList + "/" + group);
            }
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group, clientIdentify, ex);
        }
    }

    /**
     * Unlike the other counts, executor failures are logged and 0 is returned. A null count still
     * throws IllegalStateException, which neither catch handles.
     */
    @Override
    public int getCountUser() {
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_GET_COUNT_CONTACT, StatementType.PROCEDURE_AS_FUNCTION,
                    ownerId);
            Integer countContact = executor.executeProcedureInt(statement);
            if (null != countContact) {
                return countContact;
            } else {
                throw new IllegalStateException("Can't get count contact");
            }
        } catch (SQLException ex) {
            LOG.traceWarnWithError(LOC, "Couldn't get count users for " + clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            LOG.traceWarnWithError(LOC, "Couldn't get count users for " + clientIdentify, ex);
        }
        return 0;
    }

    /**
     * On failure, logs and returns an empty, immutable set instead of throwing.
     */
    @Override
    public Set<UidUser> getListUidUser() {
        try {
            SqlStatement statement = SqlStatement.createWithOwnerId(SP_GET_LIST_CONTACT, StatementType.PROCEDURE, ownerId);
            return toUidUsers(executor.executeProcedureListStr(statement));
        } catch (SQLException ex) {
            LOG.traceWarnWithError(LOC, "Couldn't get list users for " + clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            LOG.traceWarnWithError(LOC, "Couldn't get list users for " + clientIdentify, ex);
        }
        return Collections.emptySet();
    }

    /**
     * Converts the uids of one list; failures are rethrown rather than logged.
     */
    @Override
    public Set getListUidUser(ContactListType contactList) {
        try {
            SqlStatement statement = SqlStatement.createWithContactList(SP_GET_LIST_CONTACT_IN_CL, StatementType.PROCEDURE,
                    ownerId, contactList);
            return toUidUsers(executor.executeProcedureListStr(statement));
        } catch (SQLException ex) {
            throw new DbStorageException(contactList.toString(), clientIdentify, ex);
        } catch (EIMExceptionContainer ex) {
            throw new DbStorageException(clientIdentify, ex);
        }
    }

    /**
     * Converts the uids in one group; an EIMExceptionContainer propagates as a checked exception.
     */
    @Override
    public Set getListUidUser(ContactListType contactList, UidGroup group)
            throws NullPointerException, EIMExceptionContainer {
        try {
            SqlStatement statement = SqlStatement.createWithGroup(SP_GET_LIST_CONTACT_IN_GROUP, StatementType.PROCEDURE,
                    ownerId, contactList, group);
            return toUidUsers(executor.executeProcedureListStr(statement));
        } catch (SQLException ex) {
            throw new DbStorageException(contactList + "/" + group, clientIdentify, ex);
        }
    }

    /**
     * Reads the three picture values and builds the attributes; with removeValues true the entries
     * are taken out of the map, which getUser relies on. A missing checksum or URL becomes null,
     * and a malformed URL is logged and treated as missing rather than failing the read.
     */
    private EIMPictureAttributes pictureFromMap(final Map<String, ?> map, boolean removeValues) {
        final String stateString = getValue(map, PROP_PICTURE_STATE, String.class, removeValues);
        final String checksum = getValue(map, PROP_PICTURE_CHECKSUM, String.class, removeValues);
        final String urlString = getValue(map, PROP_PICTURE_URL, String.class, removeValues);

        final EIMPictureAttributes.State state = EIMPictureAttributes.State.fromString(stateString);

        URL url;
        try {
            url = urlString == null ? null : new URL(urlString);
        } catch (MalformedURLException e) {
            LOG.traceInfo(LOC, "Ignoring invalid owner picture URL for " + clientIdentify + ": " + urlString);
            url = null;
        }

        final EIMChecksum sum = null == checksum ? null : new EIMChecksum(checksum);
        return new EIMPictureAttributes(state, sum, url);
    }

    /**
     * Operation 2 copies only the given properties, so details holding just one key update just
     * that key. Operation 1 puts one entry for every key in ALL_DETAIL_KEYS, taking the given
     * value or null, so keys missing from details are written as null.
     */
    private DetailMap toDetailMap(int operation, EIMDetailsUser details) {
        final Map sourceProp = details.getListProp();
        final DetailMap detailMap;
        switch (operation) {
            case 2:
                detailMap = new DetailMap(sourceProp);
                break;
            case 1: {
                final Set<String> allKeys = ALL_DETAIL_KEYS;
                detailMap = new DetailMap(allKeys.size());
                for (String key : allKeys) {
                    Object value = sourceProp.get(key);
                    if (null == value) {
                        detailMap.put(key, (Object) null);
                    } else {
                        detailMap.put(key, value);
                    }
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid operation: " + operation);
        }
        return detailMap;
    }

    /**
     * Each name needs its own details lookup. An EIMExceptionContainer from a lookup is rethrown
     * as ConcurrentModificationException, treating it as a group that vanished between the list
     * query and the lookup. The result set is unmodifiable.
     */
    private Set toUidGroups(ContactListType contactList, Set names) {
        try {
            Set result = new HashSet(names.size());
            for (Object name : names) {
                String groupName = (String) name;
                String attr = getGroupDetails(contactList, groupName);
                UidGroup group = factory.createUidGroup(groupName, attr);
                result.add(group);
            }
            return Collections.unmodifiableSet(result);
        } catch (EIMExceptionContainer e) {
            throw new ConcurrentModificationException("Groups are modified while queried");
        }
    }

    /**
     * Wraps each name in a UidUser from the factory; the returned set is unmodifiable and may be
     * empty.
     */
    private Set<UidUser> toUidUsers(Set<String> names) {
        Set<UidUser> result = new HashSet<>(names.size());
        for (String name : names) {
            result.add(factory.createUidUser(name));
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Creates an {@link com.zalrelix.eim.model.EIMStatus} from a map with status properties.
     *
     * @param source        a source map with properties.
     * @param removeMapping whether it is allowed to remove the mappings from the source.
     * @return a client status.
     */
    private static EIMStatus statusFromMap(final Map<String, ?> source, boolean removeMapping) {
        // The assignment to Integer casts the raw value, so a state stored under another type
        // fails here with ClassCastException.
        final Integer globalState = getValue(source, PROP_STATUS_STATE, Integer.class, removeMapping);
        final String message = getValue(source, PROP_STATUS_MESSAGE, String.class, removeMapping);
        final Date login = getValue(source, PROP_STATUS_TIME_LOGIN, Date.class, removeMapping);
        final Date status = getValue(source, PROP_STATUS_TIME_STATUS, Date.class, removeMapping);
        final Date idle = getValue(source, PROP_STATUS_TIME_IDLE, Date.class, removeMapping);
        // The message is always wrapped as html text.
        return new EIMStatus(EIMState.fromMainStatus(globalState), StatusMessage.of(message, "html"), login, status, idle);
    }

    /**
     * Get a value for the key from the source map.
     *
     * @param source        a source map.
     * @param key           a key to query the map.
     * @param type          a type of the value.
     * @param removeMapping whether to remove a mapping from the source map.
     * @return the result.
     */
    private static <T> T getValue(final Map<String, ?> source, String key, Class<T> type, boolean removeMapping) {
        @SuppressWarnings("unchecked")
        final T value = (T) (removeMapping ? source.remove(key) : source.get(key));
        return value;
    }

    /**
     * Signals error while using the database.
     */
    private static class DbStorageException extends IllegalStateException {

        /**
         * Without details, the message is the owner's full uid; with details, it is the details
         * followed by the ident's string form.
         */
        DbStorageException(final String details, final EIMClientIdent ident, final SQLException cause) {
            super((null == details ? ident.getUidFull() : details + ": " + ident), cause);
        }

        /**
         * Delegates with no details, so the message is just the owner's full uid.
         */
        DbStorageException(final EIMClientIdent ident, final SQLException cause) {
            this(null, ident, cause);
        }

        /**
         * Without details, the cause's message comes first and is followed by the owner's full
         * uid.
         */
        DbStorageException(final String details, final EIMClientIdent ident, final EIMExceptionContainer cause) {
            super((null == details ? cause.getMessage() + ", owner:" + ident.getUidFull() : details + ": " + ident), cause);
        }

        /**
         * Delegates with no details, so the message leads with the cause's message.
         */
        DbStorageException(final EIMClientIdent ident, final EIMExceptionContainer cause) {
            this(null, ident, cause);
        }

        /**
         * Same message rules as the EIMExceptionContainer form, applied to an update that changed
         * no rows.
         */
        DbStorageException(final String details, final EIMClientIdent ident, final NoDataUpdatedException cause) {
            super((null == details ? cause.getMessage() + ", owner:" + ident.getUidFull() : details + ": " + ident), cause);
        }

        /**
         * Delegates with no details; changeOwnerDetails uses this form for an update that matched
         * no rows.
         */
        DbStorageException(final EIMClientIdent ident, final NoDataUpdatedException cause) {
            this(null, ident, cause);
        }
    }

}
