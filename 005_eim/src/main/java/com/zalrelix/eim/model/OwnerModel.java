/*
 * Acts as the owner's side of the contact model. It builds a ContactListManager and a
 * PictureManipulator from the given storage provider and forwards nearly every query about the
 * owner, contacts, groups and pictures to the manager. Network events arrive through handleEvent
 * and the handle methods, and each is routed to a manager or picture call. Most of these handlers
 * log an EIMExceptionContainer rather than rethrow it. Picture storage is opened by initialize and
 * closed when the owner status turns offline. The permit mode is the only mutable field here,
 * guarded by lock.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IContact;
import com.zalrelix.eim.IContactList;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.IManipulatorContact;
import com.zalrelix.eim.contactlist.IEIMManipulatorContactList;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.dev.EIMMonitor;
import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.GroupAddedMessage;
import com.zalrelix.eim.model.event.GroupContactEvent;
import com.zalrelix.eim.model.event.GroupRemovedEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.model.event.PermissionChangeEvent;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.PictureMessage;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.picture.EIMPictureAttributes;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.storage.EIMProviderStorage;
import com.zalrelix.eim.util.bimap.Relation;

import java.util.Set;

final class OwnerModel extends PictureStore implements ContactRepository
{
    /**
     * Call timing is measured and reported only while this monitor is enabled.
     */
    private static final EIMMonitor monitor = EIMMonitor.getInstance();

    private static final EIMLogger logger = EIMLogger.getInstance();

    /**
     * Both flags are computed once at class load: logCl gates info traces, and logDetails chooses
     * full stack traces over one-line warnings for container errors.
     */
    private static final boolean logCl = logger.canLogInfo(LogModule.CONTACT_LIST);

    private static final boolean logDetails = logger.getTagFlag("LogCLDetails", false);

    private final ContactListManager contactListManager;

    private final NetworkListener network;

    /**
     * Taken from the client once and used to prefix log lines and label monitor reports.
     */
    private final EIMClientIdent ident;

    private final PictureManipulator pictureManipulator;

    /**
     * Stays PermitAll until the first PermissionChangeEvent is handled.
     */
    private PermitMode permitMode = PermitMode.PermitAll;

    /**
     * Guards only permitMode.
     */
    private final Object lock = new Object();

    /**
     * The picture manipulator is built first because the contact-list manager takes it as an
     * argument. Both get their storage from providerStorage for this client's ident, and this
     * object is passed to the manipulator as its picture store.
     */
    OwnerModel(IClient netClient, UidUser uidOwner, IEIMFactoryObject factoryObject, NetworkListener networkBuffer,
            ClientOperations clientOperations, ContactListManager.ContactListSink containerListener, IEIMCaps caps,
            EIMProviderStorage providerStorage)
    {
        super();

        this.network = networkBuffer;
        this.ident = netClient.getIdent();

        this.pictureManipulator = new PictureManipulator(netClient, uidOwner, factoryObject, caps, clientOperations,
                this, providerStorage.createStoragePicture(netClient.getIdent(), factoryObject));

        this.contactListManager = new ContactListManager(netClient, uidOwner, providerStorage.createStorageData(
                this.ident, factoryObject), factoryObject, networkBuffer, this.pictureManipulator, containerListener,
                caps);
    }

    /**
     * Resets the manager before opening picture storage; setStatus with an offline state closes
     * that storage again.
     */
    final void initialize()
    {
        if (logCl)
            this.logInfo("Initializing...");

        this.contactListManager.reset();

        this.pictureManipulator.openStorage();
    }

    final void release()
    {
    }

    /**
     * Asks the network for the owner's details.
     */
    void requestDetails() throws EIMExceptionNet
    {
        this.contactListManager.refresh(this.getCurrentUser());
    }

    PictureManipulator getPictureManipulator()
    {
        return this.pictureManipulator;
    }

    /**
     * Returns the mode last set from a PermissionChangeEvent, not one merely requested through
     * setPermitMode.
     */
    PermitMode getPermitMode()
    {
        synchronized (this.lock)
        {
            return this.permitMode;
        }
    }

    IManipulatorContact getManipulator(ContactListType contactListType)
    {
        return this.contactListManager.getManipulator(contactListType);
    }

    IEIMManipulatorContactList getContactListManipulator()
    {
        return this.contactListManager.getContactListManipulator();
    }

    /**
     * When the monitor is off, start stays 0 and nothing is reported. Otherwise the elapsed
     * milliseconds are sent under GetContactListExt with the list name.
     */
    IContactList getContactList(ContactListType cl)
    {
        final long start = OwnerModel.monitor.isEnabled() ? System.currentTimeMillis() : 0;

        final IContactList l = this.contactListManager.getContactList(cl);

        if (OwnerModel.monitor.isEnabled())
            OwnerModel.monitor.onCall(this.ident, "GetContactListExt", cl.getName(), System.currentTimeMillis() - start);

        return l;
    }

    public boolean containsUser(UidUser uidUser)
    {
        return this.contactListManager.isUidKnown(uidUser);
    }

    public boolean isUserInGroup(UidUser uidUser, ContactListType uidList) throws NullPointerException
    {
        return this.contactListManager.isUidInList(uidList, uidUser);
    }

    public EIMUser getUser(UidUser contactEIMUidUser) throws NullPointerException, EIMExceptionContainer
    {
        return this.contactListManager.getUser(contactEIMUidUser);
    }

    public UidUser resolveUid(UidUser bUid) throws EIMExceptionContainer
    {
        return this.contactListManager.resolveUid(bUid);
    }

    public EIMState getUserState(UidUser uidUser) throws EIMExceptionContainer
    {
        return this.contactListManager.getUserState(uidUser);
    }

    public String getUserName(UidUser uidUser) throws EIMExceptionContainer
    {
        return this.contactListManager.getUserMessage(uidUser);
    }

    public EIMDetailsUser getUserDetails(UidUser uidUser) throws EIMExceptionContainer
    {
        return this.contactListManager.getUserDetails(uidUser);
    }

    public Object getUserProperty(UidUser uidUser, String attribute) throws EIMExceptionContainer
    {
        return this.contactListManager.getUserAttribute(uidUser, attribute);
    }

    /**
     * Same timing pattern as getContactList, reported as GetUserPictureAttributes with the user's
     * name; uidUser.getName() is reached only when the monitor is enabled.
     */
    @Override
    public EIMPictureAttributes getAttributesFor(UidUser uidUser) throws EIMExceptionContainer
    {
        final long start = OwnerModel.monitor.isEnabled() ? System.currentTimeMillis() : 0;

        final EIMPictureAttributes attr = this.contactListManager.getUserPicture(uidUser);

        if (OwnerModel.monitor.isEnabled())
            OwnerModel.monitor.onCall(this.ident, "GetUserPictureAttributes", uidUser.getName(), System
                    .currentTimeMillis()
                    - start);

        return attr;
    }

    // Owner-specific

    public boolean isOwner(UidUser uidUser)
    {
        return this.contactListManager.isOwner(uidUser);
    }

    /**
     * The owner uid comes from the manager, not from the uidOwner given to the constructor.
     */
    public UidUser getCurrentUser()
    {
        return this.contactListManager.getOwnerUid();
    }

    public String getOwnerName()
    {
        return this.contactListManager.getOwnerName();
    }

    public EIMDetailsUser getDetails()
    {
        return this.contactListManager.getOwnerDetails();
    }

    public Object getProperty(String attribute)
    {
        return this.contactListManager.getOwnerAttribute(attribute);
    }

    public EIMState getState()
    {
        return this.contactListManager.getOwnerState();
    }

    public EIMStatus getStatus()
    {
        return this.contactListManager.getOwnerStatus();
    }

    public void setState(EIMState state)
    {
        if (logCl)
            this.logInfo("Set owner intermediate state: " + state);

        this.contactListManager.setOwnerState(state);
    }

    /**
     * The status is stored first; only an offline state then closes picture storage, which
     * initialize reopens.
     */
    public void setStatus(EIMStatus status)
    {
        if (logCl)
            this.logInfo("Set owner status: " + status);

        this.contactListManager.setOwnerStatus(status);

        if (status.getStateInt() == EIMState.OFFLINE)
            this.pictureManipulator.closeStorage();
    }

    public void updateOwnerDetails(EIMDetailsUser newDetails, int listSync, boolean bOnline)
    {
        this.contactListManager.updateOwnerDetails(newDetails, listSync, bOnline);
    }

    /**
     * Timed like getContactList and reported as GetOwnerPictureAttributes; the owner's name is
     * looked up only when the monitor is enabled.
     */
    @Override
    public EIMPictureAttributes getAttributes()
    {
        final long start = OwnerModel.monitor.isEnabled() ? System.currentTimeMillis() : 0;

        final EIMPictureAttributes attr = this.contactListManager.getOwnerPicture();

        if (OwnerModel.monitor.isEnabled())
            OwnerModel.monitor.onCall(this.ident, "GetOwnerPictureAttributes", this.getCurrentUser().getName(),
                    System.currentTimeMillis() - start);

        return attr;
    }

    // PictureStore

    @Override
    void setAttributes(EIMPictureAttributes newAttributes)
    {
        this.contactListManager.setOwnerPicture(newAttributes);
    }

    @Override
    void setAttributesFor(UidUser uidUser, EIMPictureAttributes newAttributes) throws EIMExceptionContainer
    {
        this.contactListManager.updateUserPicture(uidUser, newAttributes);
    }

    void refreshOwner() throws EIMExceptionNet
    {
        this.contactListManager.refresh(this.getCurrentUser());
    }

    // Common

    public boolean isDetailsLoaded()
    {
        return this.contactListManager.isDetailsLoaded();
    }

    public UidGroup getGroup(ContactListType uidList, String groupName) throws EIMExceptionContainer
    {
        return this.contactListManager.findGroupByName(uidList, groupName);
    }

    public UidUser createUser(String key, Object value) throws EIMExceptionContainer
    {
        return this.contactListManager.findUidByAttribute(key, value);
    }

    /**
     * Always queries the MAIN list; PERMIT and DENY memberships are not included.
     */
    public Set getGroupsOfUser(UidUser uidUser) throws EIMExceptionContainer
    {
        return this.contactListManager.getGroupsOfUid(ContactListType.MAIN_TYPE, uidUser);
    }

    public int getBindingCount(ContactListType cl, UidUser uidUser) throws EIMExceptionContainer
    {
        return this.contactListManager.countContactGroups(cl, uidUser);
    }

    public int getContactCountInGroup(ContactListType uidList)
    {
        return this.contactListManager.getContactCount(uidList);
    }

    /**
     * Like getGroupsOfUser, this reads only the MAIN list.
     */
    public Set<UidGroup> getGroupUids()
    {
        return this.contactListManager.getUidsInList(ContactListType.MAIN_TYPE);
    }

    public int getContactCountTotal()
    {
        return this.contactListManager.countAllContacts();
    }

    public Set getContactsOfGroup(ContactListType uidList)
    {
        return this.contactListManager.getGroupsInList(uidList);
    }

    public Set<UidUser> getUids()
    {
        return this.contactListManager.getAllUidUsers();
    }

    // Internal

    IContact getContact(UidUser uidUser, ContactListType uidList) throws EIMExceptionContainer
    {
        return this.contactListManager.getContact(uidList, uidUser);
    }

    /**
     * Reads the current mode under lock and returns false without sending anything when it already
     * equals pm. Otherwise it sends a PermitModeMessage to the network and returns true. The field
     * itself is left unchanged here; it is updated only when a PermissionChangeEvent comes back
     * through handleEvent.
     */
    boolean setPermitMode(PermitMode pm) throws EIMExceptionNet, IllegalStateException
    {
        final PermitMode oldMode;

        synchronized (this.lock)
        {
            oldMode = this.permitMode;
        }

        if (oldMode == pm)
            return false;

        if (OwnerModel.logCl)
            this.logInfo("Request change permit mode " + oldMode + "->" + pm);

        this.network.onEvent(new PermitModeMessage(pm));

        return true;
    }

    /**
     * A container error from the manager is logged and the status update is dropped.
     */
    void handleContactStatus(StatusMessage event)
    {
        final UidUser uidUser = event.getUser();
        final EIMStatus status = event.getStatus();

        try
        {
            this.contactListManager.updateUserStatus(uidUser, status);
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception updating status", e);
        }
    }

    /**
     * Passes the event's operation and notify flag through unchanged as listSync and bOnline.
     */
    void handleDetailsUpdate(DetailsMessage event)
    {
        final UidUser uidUser = event.getUser();
        final EIMDetailsUser newDetails = event.getDetails();
        final int listSync = event.getOperation();
        final boolean bOnline = event.isNotify();

        try
        {
            this.contactListManager.updateUserDetails(uidUser, newDetails, listSync, bOnline);
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception updating details", e);
        }
    }

    /**
     * Picture payloads and checksum messages go straight to the picture manipulator without
     * touching the contact list.
     */
    void handlePictureMessage(PictureMessage event)
    {
        this.pictureManipulator.onPictureEvent(event);
    }

    void handlePictureChecksum(PictureChecksumMessage event)
    {
        this.pictureManipulator.onPictureAttributesEvent(event);
    }

    /**
     * Dispatches by the event's runtime class in the order listed, so the first matching
     * instanceof wins. A Command of none of these types throws IllegalArgumentException.
     */
    void handleEvent(Command event)
    {
        if (event instanceof PermissionChangeEvent)
            this.setPermitModeFrom((PermissionChangeEvent) event);
        else if (event instanceof GroupAddedMessage)
            this.addGroup((GroupAddedMessage) event);
        else if (event instanceof GroupRemovedEvent)
            this.removeGroup((GroupRemovedEvent) event);
        else if (event instanceof GroupRenameEvent)
            this.renameGroup((GroupRenameEvent) event);
        else if (event instanceof UserAddedMessage)
            this.addUser((UserAddedMessage) event);
        else if (event instanceof ContactInfoEvent)
            this.removeUser((ContactInfoEvent) event);
        else if (event instanceof GroupContactEvent)
            this.moveUser((GroupContactEvent) event);
        else if (event instanceof ListMessage)
            this.handleListMessage((ListMessage) event);
        else
            throw new IllegalArgumentException("Invalid ContactList event");
    }

    /**
     * Routes by uid: the owner's attributes go to notifyOwnerChange, any other user's to
     * notifyUserChange in the MAIN list.
     */
    @Override
    public void putAttributes(UidUser uidUser, EIMPictureAttributes newAttributes)
    {
        if (false == this.isOwner(uidUser))
            this.notifyUserPicture(uidUser, newAttributes);
        else
            this.notifyOwnerPicture(newAttributes);
    }

    /**
     * Routes exactly like putAttributes; only the attributes are forwarded to the manager.
     */
    @Override
    public void setPicture(UidUser uidUser, EIMPictureAttributes newAttributes, EIMPictureData pictureData)
    {
        if (false == this.isOwner(uidUser))
            this.notifyUserPicture(uidUser, newAttributes);
        else
            this.notifyOwnerPicture(newAttributes);
    }

    // Impl

    private void notifyUserPicture(UidUser uidUser, EIMPictureAttributes newAttributes)
    {
        // The change code 2 is passed through as is; a container error is logged and swallowed.
        try
        {
            this.contactListManager.notifyUserChange(ContactListType.MAIN_TYPE, uidUser,
                    2, newAttributes);
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception notifying user updated", e);
        }
    }

    private void notifyOwnerPicture(EIMPictureAttributes newAttributes)
    {
        this.contactListManager.notifyOwnerChange(2, newAttributes);
    }

    /**
     * The only writer of permitMode; it stores the mode carried by the event under lock, so
     * getPermitMode sees it from then on.
     */
    private void setPermitModeFrom(PermissionChangeEvent event)
    {
        synchronized (this.lock)
        {
            this.permitMode = event.getPermitMode();
        }
    }

    /**
     * The group handlers act on the list the event names and log, rather than rethrow, container
     * errors.
     */
    private void addGroup(GroupAddedMessage event)
    {
        try
        {
            this.contactListManager.addGroupToList(event.getGroupList(), event.getGroup());
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception adding group", e);
        }
    }

    private void removeGroup(GroupRemovedEvent event)
    {
        try
        {
            this.contactListManager.removeGroupFromList(event.getGroupList(), event.getRemovedGroup());
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception removing group", e);
        }
    }

    private void renameGroup(GroupRenameEvent event)
    {
        try
        {
            this.contactListManager.renameGroupInList(event.getGroupList(), event.getOldGroup(), event.getNewGroup());
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception renaming group", e);
        }
    }

    /**
     * Entries carrying the owner's own uid are dropped, so the owner never becomes one of its own
     * contacts through this path.
     */
    private void addUser(UserAddedMessage event)
    {
        if (this.isOwner(event.getUser().getUid()))
            return;

        try
        {
            this.contactListManager.addUserToList(event.getList(), event.getUser(), event.getGroup());
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception adding user", e);
        }
    }

    /**
     * The picture is deleted only when the manager call returns normally and the uid is no longer
     * known to the manager; an exception skips the deletion.
     */
    private void removeUser(ContactInfoEvent event)
    {
        final UidUser uidUser = event.getRemovedUid();

        try
        {
            this.contactListManager.addUidToList(event.getUserList(), uidUser, event.getUserGroup());

            // if after delete user absent in Container then delete picture file
            if (false == this.contactListManager.isUidKnown(uidUser))
                this.pictureManipulator.deletePictureOf(uidUser);
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception removing user", e);
        }
    }

    private void moveUser(GroupContactEvent event)
    {
        try
        {
            this.contactListManager.moveUidToGroup(event.getUserList(), event.getMovedUid(), event.getUserGroup(),
                    event.getTargetGroup());
        }
        catch (EIMExceptionContainer e)
        {
            this.logError("Exception moving user", e);
        }
    }

    /**
     * The received model is edited in place before it is handed to the manager. Its group sets are
     * not touched, so a group stays registered even if the owner was its only member.
     */
    private void handleListMessage(ListMessage event)
    {
        final AddressBookModel receivedContainer = event.getListUser();
        final UidUser ownerUid = this.contactListManager.getOwnerUid();

        // the owner is removed from the received users and from all lists
        receivedContainer.getMutableUsers().remove(ownerUid);

        // Each list is cleaned in its own try, so a failure in one does not stop removal from the
        // others.
        try
        {
            ((Relation) receivedContainer.getRelationsByList().get(ContactListType.MAIN_TYPE)).removeAllTo(ownerUid);
        }
        catch (EIMExceptionContainer e)
        {
            // ignored
        }
        try
        {
            ((Relation) receivedContainer.getRelationsByList().get(ContactListType.PERMIT_TYPE)).removeAllTo(ownerUid);
        }
        catch (EIMExceptionContainer e)
        {
            // ignored
        }
        try
        {
            ((Relation) receivedContainer.getRelationsByList().get(ContactListType.DENY_TYPE)).removeAllTo(ownerUid);
        }
        catch (EIMExceptionContainer e)
        {
            // ignored
        }

        // Only operation 1 replaces the manager's contents with the cleaned model; any other value
        // is logged as a warning and the model is not used.
        switch (event.getOperation())
        {
        case 1:
            this.contactListManager.initialize(receivedContainer);

            break;

        default:
            this.logWarning("Unknown CL operation: " + event);
        }
    }

    /**
     * With detailed logging, the cast selects the Throwable overload and the full exception is
     * traced; without the cast, this call would resolve to this same method again. Otherwise only
     * the message is logged as a warning.
     */
    private void logError(String message, EIMExceptionContainer container)
    {
        if (OwnerModel.logDetails)
            this.logError(message, (Throwable) container);
        else
            this.logWarning(message + ": " + container.getMessage());
    }

    /**
     * Each message is prefixed with the client ident, and nothing is traced unless logCl is set.
     */
    private void logInfo(final String msg)
    {
        if (OwnerModel.logCl)
            logger.traceInfo(LogModule.CONTACT_LIST, this.ident + ": " + msg);
    }

    /**
     * Warnings are traced whatever the logCl flag says.
     */
    private void logWarning(final String msg)
    {
        logger.traceWarn(LogModule.CONTACT_LIST, this.ident + ": " + msg);
    }

    /**
     * Traced at warning level with the exception attached, not at error level.
     */
    private void logError(final String msg, Throwable t)
    {
        logger.traceWarnWithError(LogModule.CONTACT_LIST, this.ident + ": " + msg, t);
    }
}
