/*
 * Keeps an OSCAR buddy list and privacy list in step with the EIM address book, in both
 * directions. Requests from EIM enter through dispatchListEvent or updateBuddyDetails, are checked
 * against the live buddy list (groups by exact name, buddies through ScreenName.matches) and
 * become BuddyList or PrivacyList calls. Changes reported by the server come back through the
 * inner listener classes, which turn them into EIM events passed to the IcqEventListener. start
 * builds the per-group and per-buddy listeners, loads the whole list into one ListMessage, then
 * attaches the list-level listeners; stop detaches what start attached. On ICQ connections it also
 * requests nicknames for buddies that have no alias, holding them in a map until a reply arrives.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.Command;
import com.zalrelix.eim.model.event.ContactInfoEvent;
import com.zalrelix.eim.model.event.ContactInviteEvent;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.GroupAddCommand;
import com.zalrelix.eim.model.event.GroupAddedMessage;
import com.zalrelix.eim.model.event.GroupRemoveCommand;
import com.zalrelix.eim.model.event.GroupRemovedMessage;
import com.zalrelix.eim.model.event.GroupRenameCommand;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.ListMessage;
import com.zalrelix.eim.model.event.Operation;
import com.zalrelix.eim.model.event.PermissionChangeEvent;
import com.zalrelix.eim.model.event.PermitModeMessage;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.model.event.UserDetailsMessage;
import com.zalrelix.eim.model.event.UserMoveMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.oscar.core.session.ContactListConnection;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.BuddyList;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.BuddyListListener;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.BuddyListener;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.ContactListUpdate;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.GroupListener;
import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.messaging.routing.MutableGroup;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.PrivacyList;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.PrivacyListListener;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.PrivacyMode;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.RemovableGroup;
import com.zalrelix.eim.service.messaging.routing.Subscription;
import com.zalrelix.eim.service.messaging.routing.TextSendable;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.DetailsService;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.NicknameError;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.NicknameService;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.ServiceStatus;
import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;
import com.zalrelix.eim.service.oscar.core.session.protocol.service.info.UserInfoListener;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.ssi.MutableBuddy;
import com.zalrelix.eim.util.exception.DBCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The class that controlls the evolution of the contact list. It keeps the Oscar contact list in synch
 * with the EIM contact list.
 * 
 */
abstract class ContactListHandler {
	/**
	 * Read once when the class is loaded, from the logger tag "OscarLogEventCL" with false as the
	 * default. When true, every inner listener callback writes a debug line before doing its work.
	 */
	private static final boolean logEvents = EIMLogger.getInstance().getTagFlag("OscarLogEventCL", false); //$NON-NLS-1$

    /**
     * Package-visible constant fixed to true; nothing in this class reads it.
     */
    static final boolean ENABLED = true;

    /**
     * Used to build every EIM user and group object, and to supply the default group that
     * privacy-list entries are filed under.
     */
    private final IEIMFactoryObject factory;
    /**
     * Sink for every outgoing EIM event: list and permission events go to handleInfo, detail
     * changes to handleStatus, errors to handleMessage.
     */
    private final IcqEventListener listener;
    /**
     * Source of the buddy list, privacy list and nickname service, and of the owner's UIN and
     * screen name used for the ICQ owner checks.
     */
    private final ContactListConnection connection;

    /**
     * Set by start and checked for null by stop, so stop can run safely even when start never ran.
     */
    private ContactListListener contactListListener;
    private PermissionListener permissionListener;

    /**
     * Created in start before loadContactList, because loading attaches this same instance to
     * every group. It must already exist at that point, or a null listener would be registered.
     */
    private GroupContactListener groupContactListener;
    /**
     * Shared by every buddy on the list; attached on load and on onBuddyAdded, detached in
     * onBuddyRemoved.
     */
    private BuddyChangeListener buddyChangeListener;

    /**
     * Buddies waiting for a nickname reply, keyed by formatted screen name. Created lazily by
     * trackNickname and drained by onNicknameReceived; it stays null on connections that never
     * ask.
     */
    private Map<String, MutableBuddy> pendingNicknameBuddies;
    /**
     * Created and registered with the nickname service only the first time a nickname is
     * requested, so it is never active before pendingNicknameBuddies exists.
     */
    private NicknameListener nicknameListener;

    /**
     * The four detail keys are shared by buildBuddyUser (OSCAR to EIM), updateBuddyDetails (EIM to
     * OSCAR) and the BuddyChangeListener, so each field is read and written under the same name
     * everywhere.
     */
    static final String NAME_ALIAS_KEY = "StrNameAlias"; //$NON-NLS-1$
    static final String COMMENT_KEY = "StrComment"; //$NON-NLS-1$
    static final String EMAIL_KEY = "StrEmail4"; //$NON-NLS-1$
    static final String PHONE_MOBILE_KEY = "StrPhoneMobile"; //$NON-NLS-1$

    /**
     * Each of the three collaborators is required. A null argument fails at once with a
     * NullPointerException naming the parameter, rather than surfacing later inside a callback.
     */
    public ContactListHandler(IEIMFactoryObject factory, IcqEventListener listener, ContactListConnection connection) {
        if (null == factory) {
            throw new NullPointerException("factory"); //$NON-NLS-1$
        }
        if (null == listener) {
            throw new NullPointerException("listener"); //$NON-NLS-1$
        }
        if (null == connection) {
            throw new NullPointerException("connection"); //$NON-NLS-1$
        }
        this.factory = factory;
        this.listener = listener;
        this.connection = connection;
    }

    /**
     * abstract method used to define if a connection supports or not phone numbers.
     * 
     * @return true if phone numbers are supported
     */
    protected abstract boolean isPhoneSupported();

    /**
     * Must be called once the connection's services exist. Steps run in a fixed order: per-group
     * and per-buddy listeners first, because loadContactList attaches them; then the snapshot
     * load; then the list-level listeners.
     */
    void start() {
        BuddyList buddyList = connection.getServices().getBuddyList();
        PrivacyList privacyList = connection.getServices().getPrivacyList();

        groupContactListener = new GroupContactListener();
        buddyChangeListener = new BuddyChangeListener();
        
        // A failure while loading is only logged. Start still goes on to attach the live
        // listeners, so later changes are reported even if the initial snapshot was incomplete.
        try {
            loadContactList(buddyList, privacyList);

        } catch (Exception e) {
            OscarHelper.error("Failed to handle correctly the contact lists", e); //$NON-NLS-1$
        }

        // att ready for asynchronos modifications
        contactListListener = new ContactListListener();
        buddyList.addListener(contactListListener);
        permissionListener = new PermissionListener();
        privacyList.addListener(permissionListener);
        // Pushes the current privacy mode through the listener by hand, with null as the old mode.
        // EIM then gets a PermissionChangeEvent at start, and not only when the mode later
        // changes.
        permissionListener.onPrivacyModeChanged(privacyList, null, privacyList.getPrivacyMode());

    }

    /**
     * Detaches only the list, privacy and nickname listeners, each guarded against null so that a
     * stop without a prior start does nothing. Group and buddy listeners stay attached to their
     * objects.
     */
    void stop() {
        if (null != contactListListener) {
            connection.getServices().getBuddyList().removeListener(contactListListener);
        }
        if (null != permissionListener) {
            connection.getServices().getPrivacyList().removeListener(permissionListener);
        }
        if (null != nicknameListener) {
            connection.getNicknameService().removeListener(nicknameListener);
        }
    }

    /**
     * Routes an EIM list operation by its runtime type to the matching handler. Any other
     * Operation subtype is rejected with an IllegalArgumentException, so new operation types must
     * be added here explicitly.
     */
    void dispatchListEvent(Operation evt) throws EIMExceptionNet, EIMExceptionContainer {
        if (evt instanceof PermitModeMessage) {
            onContactRemoved((PermitModeMessage)evt);
        } else if(evt instanceof GroupAddCommand) {
            onListAdded((GroupAddCommand)evt);
        } else if(evt instanceof GroupRemoveCommand) {
            onGroupRemoved((GroupRemoveCommand)evt);
        } else if(evt instanceof GroupRenameCommand) {
            onGroupRenamed((GroupRenameCommand)evt);
        } else if (evt instanceof UserAddMessage) {
            onContactModified((UserAddMessage) evt);
        } else if(evt instanceof ContactInviteEvent) {
            onContactListChanged((ContactInviteEvent)evt);
        } else if(evt instanceof UserMoveMessage) {
            onContactMoved((UserMoveMessage)evt);
        } else {
            throw new IllegalArgumentException("Invalid ContactList event");//$NON-NLS-1$
        }
    }

    /**
     * Finds the buddy by scanning every group in list order and stopping at the first match, so a
     * contact listed in two groups is updated through whichever group comes first. No match raises
     * EIMExceptionContainer code 1 with the EIM user.
     */
    void updateBuddyDetails(UserDetailsMessage detailsEvent) throws EIMExceptionNet, EIMExceptionContainer {
        String uid = detailsEvent.getUser().getName();
        Message buddy = null;
        for(Subscription group : (List<Subscription>) connection.getServices().getBuddyList().getGroups()) {
            buddy = findBuddyInGroup(uid, group);
            if(null != buddy) {
                break;
            }
        }
        if(null == buddy) {
            throw new EIMExceptionContainer(1, detailsEvent.getUser());
        }
        // Only buddies that implement ContactListUpdate can take new details; any other kind of
        // entry is refused with IllegalArgumentException.
        if(true == buddy instanceof ContactListUpdate) {
	        String alias = detailsEvent.getDetailsNew().getPropStr(NAME_ALIAS_KEY);
	        String comment = detailsEvent.getDetailsNew().getPropStr(COMMENT_KEY);
	        String email = detailsEvent.getDetailsNew().getPropStr(EMAIL_KEY);
	        String phone = detailsEvent.getDetailsNew().getPropStr(PHONE_MOBILE_KEY);
	        // When phones are not supported, the incoming phone value is discarded and the buddy's
	        // current mobile number is written back, so the update leaves the phone unchanged.
	        if(!this.isPhoneSupported()) {
	            phone = buddy.getPhoneMobile();
	        } 
	        ((ContactListUpdate)buddy).updateDetails(alias, comment, email, phone);
	    } else {
	    	throw new IllegalArgumentException("This is a special buddy. Cannot change his/hers details");//$NON-NLS-1$
	    }
    }

    /**
     * Converts the requested EIM permit mode to an OSCAR privacy mode and sets it on the privacy
     * list. An unmapped mode throws IllegalArgumentException before the list is touched.
     */
    private void onContactRemoved(PermitModeMessage message) throws EIMExceptionNet, IllegalArgumentException {
        PrivacyMode privacyMode = toOscarPrivacyMode(message.getPermitMode());
        connection.getServices().getPrivacyList().setPrivacyMode(privacyMode);
    }

    /**
     * Groups exist only in the main list. Adding a name that already exists raises
     * EIMExceptionContainer code 12, otherwise the buddy list is asked to create it. The EIM event
     * comes later, through onGroupAdded.
     */
    private void onListAdded(GroupAddCommand message) throws EIMExceptionNet, EIMExceptionContainer {
        if(ContactListType.MAIN_TYPE != message.getList()) {
            throw new IllegalArgumentException("DENY or PERMIT list has not groups support");//$NON-NLS-1$
        }
        String name = message.getGroup().getName();
        Subscription oscarGroup = findGroupByName(name);
        if(null != oscarGroup) {
            throw new EIMExceptionContainer(12, message.getGroup());
        }
        connection.getServices().getBuddyList().addGroup(name);
    }

    /**
     * Looks the group up by exact name and raises EIMExceptionContainer code 11 when it is absent.
     * The GroupRemovedMessage to EIM is sent later from ContactListListener.onGroupRemoved.
     */
    private void onGroupRemoved(GroupRemoveCommand message) throws EIMExceptionNet, EIMExceptionContainer {
        if(ContactListType.MAIN_TYPE != message.getList()) {
            throw new IllegalArgumentException("DENY or PERMIT list has not groups support");//$NON-NLS-1$
        }
        Subscription oscarGroup = findGroupByName(message.getGroup().getName());
        if(null == oscarGroup) {
            throw new EIMExceptionContainer(11, message.getGroup());
        }
        
        this.connection.getServices().getBuddyList().removeGroup(oscarGroup);
    }

    /**
     * The group is found by its current name and renamed by sending it the new name through
     * TextSendable. Groups without that capability are refused. The rename event to EIM is raised
     * by GroupContactListener.onGroupChanged.
     */
    private void onGroupRenamed(GroupRenameCommand message) throws EIMExceptionNet, EIMExceptionContainer {
        if(ContactListType.MAIN_TYPE != message.getList()) {
            throw new IllegalArgumentException("DENY or PERMIT list has not groups support");//$NON-NLS-1$
        }
        Subscription oscarGroup = findGroupByName(message.getGroup().getName());
        if(null == oscarGroup) {
            throw new EIMExceptionContainer(11, message.getGroup());
        }
        if(oscarGroup instanceof TextSendable) {
            String name = message.getNewGroup().getName();
            ((TextSendable)oscarGroup).sendText(name);
        } else {
            throw new IllegalArgumentException("This is a special group. Cannot rename it");//$NON-NLS-1$
        }
    }
    
    /**
     * A user-add request goes into one of three lists: main adds a buddy to a group, deny blocks
     * the user, permit allows the user. Any other list type is ignored without an error.
     */
    private void onContactModified(UserAddMessage message) throws EIMExceptionNet, EIMExceptionContainer {
        ContactListType listType = message.getList();
        if(ContactListType.MAIN_TYPE == listType) {
            addContact(message.getUser(), message.getGroup(), message.getMessage());
        } else if(ContactListType.DENY_TYPE == listType) {
            blockBuddy(message.getUser());
        } else if(ContactListType.PERMIT_TYPE == listType) {
            allowBuddy(message.getUser());
        }
    }

    /**
     * This is the reverse of onContactModified: main removes the buddy from the given group, deny
     * unblocks, permit disallows. Other list types are ignored.
     */
    private void onContactListChanged(ContactInviteEvent message) throws EIMExceptionNet, EIMExceptionContainer {
        ContactListType listType = message.getList();
        if(ContactListType.MAIN_TYPE == listType) {
            removeContact(message.getUser(), message.getGroup());
        } else if(ContactListType.DENY_TYPE == listType) {
            unblockBuddy(message.getUser());
        } else if(ContactListType.PERMIT_TYPE == listType) {
            disallowBuddy(message.getUser());
        }
    }

    /**
     * Only main-list users can move between groups. Deny or permit moves throw, and any other list
     * type is ignored.
     */
    private void onContactMoved(UserMoveMessage message) throws EIMExceptionNet, EIMExceptionContainer {
        ContactListType listType = message.getList();
        if(ContactListType.MAIN_TYPE == listType) {
            moveContact(message.getUser(), message.getGroup(), message.getGroupTo());
        } else if(ContactListType.DENY_TYPE == listType || ContactListType.PERMIT_TYPE == listType) {
            throw new IllegalArgumentException("Cannot move users in DENY or PERMIT list");//$NON-NLS-1$
        }
    }

    /**
     * Checks run in order: group exists (code 11), group not special, owner not added to itself on
     * ICQ, user not already in that group (code 2), group writable. Only then is addBuddy called
     * with the user's nickname as alias and the request message.
     */
    private void addContact(EIMUser user, UidGroup group, String message) throws EIMExceptionContainer {
        Subscription oscarGroup = findGroupByName(group.getName());
        if(null == oscarGroup) {
            throw new EIMExceptionContainer(11, group);
        }
        // A special group is the only failure here reported as an AdminMessageEvent rather than an
        // exception. The method then returns quietly, so callers see no error.
        if(oscarGroup.isSpecial()) {
            fireErrorEvent(new AdminMessageEvent(98, 
                    IMessage.Reason.CL_INVALID_GROUP, "Cannot add contact : " + user + " to group : " + group));//$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        String uid = user.getName();
        
        // On ICQ the owner's UIN is compared as a decimal string with the requested uid. For
        // example, owner UIN 12345 and uid "12345" are refused.
        if (this.connection.isIcq() && uid.equals(String.valueOf(this.connection.getOwnUin()))) {
        	throw new IllegalArgumentException("Cannot add owner in ICQ (" + this.connection.getOwnScreenName() + ") as a buddy with UID : " + uid);//$NON-NLS-1$ //$NON-NLS-2$
		}
        
        if(null != findBuddyInGroup(uid, oscarGroup)) {
            throw new EIMExceptionContainer(2, user.getUid());
        }
        if(oscarGroup instanceof MutableGroup) {
	        String alias = user.getNickname();
	        ((MutableGroup)oscarGroup).addBuddy(uid, alias, message);
	    } else {
	    	throw new IllegalArgumentException("This is a special group. Cannot add contacts");//$NON-NLS-1$
	    }
    }

    /**
     * Needs both the group (code 11 when missing) and the buddy inside it (code 1 when missing).
     * The actual removal is allowed only through a RemovableGroup.
     */
    private void removeContact(EIMUser user, UidGroup group) throws EIMExceptionContainer {
        Subscription oscarGroup = findGroupByName(group.getName());
        if(null == oscarGroup) {
            throw new EIMExceptionContainer(11, group);
        }
        Message oscarBuddy = findBuddyInGroup(user.getName(), oscarGroup);
        if(null == oscarBuddy) {
            throw new EIMExceptionContainer(1, user.getUid());
        }
        if(oscarGroup instanceof RemovableGroup) {
            ((RemovableGroup)oscarGroup).removeBuddy(oscarBuddy);
        } else {
        	throw new IllegalArgumentException("This is a special group. Cannot remove contacts");//$NON-NLS-1$
        }
    }
    
    /**
     * Checks the source group, the buddy inside it and the target group, in that order, each
     * failing with its own EIMExceptionContainer. The move is then a single addBuddiesToGroup call
     * with a one-element list and the target group.
     */
    private void moveContact(EIMUser user, UidGroup groupFrom, UidGroup groupTo) throws EIMExceptionContainer {
        Subscription oscarGroupFrom = findGroupByName(groupFrom.getName());
        if(null == oscarGroupFrom) {
            throw new EIMExceptionContainer(11, groupFrom);
        }
        Message oscarBuddy = findBuddyInGroup(user.getName(), oscarGroupFrom);
        if(null == oscarBuddy) {
            throw new EIMExceptionContainer(1, user.getUid());
        }
        Subscription oscarGroupTo = findGroupByName(groupTo.getName());
        if(null == oscarGroupTo) {
            throw new EIMExceptionContainer(11, groupTo);
        }
        // The target must be a MutableGroup; the source group only has to exist and hold the
        // buddy.
        if(oscarGroupTo instanceof MutableGroup) {
	        List<Message> oscarBuddies = Collections.singletonList(oscarBuddy);
	        connection.getServices().getBuddyList().addBuddiesToGroup(oscarBuddies, (MutableGroup)oscarGroupTo);
	    } else {
	    	throw new IllegalArgumentException("This is a special group. Cannot add contacts");//$NON-NLS-1$
	    }
    }

    /**
     * The four privacy helpers wrap the EIM user's name in a new ScreenName and call the matching
     * PrivacyList method. Their results reach EIM through PermissionListener callbacks.
     */
    private void blockBuddy(EIMUser buddy) {
        String uid = buddy.getName();
        connection.getServices().getPrivacyList().addDeny(new ScreenName(uid));
    }
    
    private void unblockBuddy(EIMUser buddy) {
        String uid = buddy.getName();
        connection.getServices().getPrivacyList().removeDeny(new ScreenName(uid));
    }
    
    private void allowBuddy(EIMUser buddy) {
        String uid = buddy.getName();
        connection.getServices().getPrivacyList().addPermit(new ScreenName(uid));
    }

    private void disallowBuddy(EIMUser buddy) {
        String uid = buddy.getName();
        connection.getServices().getPrivacyList().removePermit(new ScreenName(uid));
    }

    /**
     * Uses an exact, case-sensitive String.equals against each group name and returns the first
     * match, or null. A null name throws NullPointerException, because name is the receiver of
     * equals.
     */
    private Subscription findGroupByName(String name) {
        for(Subscription cur : (List<Subscription>) connection.getServices().getBuddyList().getGroups()) {
            if(name.equals(cur.getName())) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Compares each buddy's ScreenName with the raw id through ScreenName.matches and returns the
     * first match in the group's order, or null when none matches.
     */
    private Message findBuddyInGroup(String buddyId, Subscription group) {
        for(Message cur : (List<Message>) (List) group.getBuddies()) {
            if(cur.getScreenName().matches(buddyId)) {
                return cur;
            }
        }
        return null;
    }

    /**
     * Loads the contact list received from the Oscar server into the EIM address book. Each notification from the Oscar server will be used to modify an
     * EIM client map of users or/and groups.
     */
    private void loadContactList(BuddyList buddyList, 
            PrivacyList privacyList) {
        // The whole list is built into one AddressBookModel and sent as a single ListMessage at
        // the end, so EIM gets one snapshot rather than a stream of per-user events.
        AddressBookModel model = new AddressBookModel();

        // Stays null on non-ICQ connections and on ICQ when the screen name matches the UIN.
        // equals(null) is then false for every buddy, so no buddy is skipped.
        String ownBuddy = null;
        if(connection.isIcq()) {
        	long ownIdLong = connection.getOwnUin();
    		String ownIcqId = String.valueOf(ownIdLong);
    		// The owner's UIN is only left out when it does not match the owner's screen name
    		if (false == connection.getOwnScreenName().matches(ownIcqId)) {
    			ownBuddy = ownIcqId;
    		}
        }
        List<Subscription> groups = (List<Subscription>) buddyList.getGroups();
        // Asked once before the loop so every buddy in the snapshot uses the same phone setting.
        boolean isPhoneSupported = isPhoneSupported();
        for (Subscription group : groups) {
            // Each group gets the shared group listener before its buddies are read. Each loaded
            // buddy gets the buddy listener, which on ICQ may also start a nickname request.
            registerGroupListener(group);
            UidGroup groupObject = OscarHelper.createGroupFromLink(factory, group);
            model.addGroupEntry(ContactListType.MAIN_TYPE, groupObject);

            for (Message buddy : (List<Message>) (List) group.getBuddies()) {
                if (false == buddy.getScreenName().getNormalized().equals(ownBuddy)) { // Do not load the Owner Buddy
                    registerBuddyListener(buddy);
                    EIMUser user = buildBuddyUser(factory, buddy, isPhoneSupported);
                    model.addUser(ContactListType.MAIN_TYPE, user, groupObject);
                }
            }
        }
        // Permit and deny entries have no groups on the server, so each one is filed under the
        // factory's default group in its EIM list.
        for (ScreenName allowedBuddy : (Set<ScreenName>) privacyList.getPermitList()) {
            EIMUser user = OscarHelper.createUserFromContact(factory, allowedBuddy);
            model.addUser(ContactListType.PERMIT_TYPE, user, factory.getDefaultUidGroup());
        }
        for (ScreenName deniedBuddy : (Set<ScreenName>) privacyList.getDenyList()) {
            EIMUser user = OscarHelper.createUserFromContact(factory, deniedBuddy);
            model.addUser(ContactListType.DENY_TYPE, user, factory.getDefaultUidGroup());
        }
        fireBuddyEvent(new ListMessage(1, model));
    }

    private void registerGroupListener(Subscription g) {
        g.addListener(groupContactListener);
    }

    /**
     * Attaches the shared change listener. On ICQ, buddies that can be updated are also passed to
     * trackNickname so a missing alias can be filled in.
     */
    private void registerBuddyListener(Message b) {
        b.addListener(buddyChangeListener);
        if (connection.isIcq() && b instanceof ContactListUpdate) {
        	trackNickname((ContactListUpdate)b);
        }
    }
    
    /**
     * Asks for a nickname only when the buddy has no alias and its formatted screen name parses
     * (through DBCall.parseLong) to something other than -1. A name already waiting in the map is
     * not requested again, so repeated registrations send one request.
     */
    private void trackNickname(ContactListUpdate buddy) {
        String formatted = buddy.getScreenName().getFormatted();
        if (null == buddy.getAlias()) {
            long uin = DBCall.parseLong(formatted);
            if (-1L != uin) {
		        // Both the map and the listener are created on first use. The listener is
		        // registered before the first requestNickname, so a reply cannot arrive with no
		        // one listening.
		        if (null == pendingNicknameBuddies) {
		            pendingNicknameBuddies = new HashMap<String, MutableBuddy>(1);
		        }
		        if (false == pendingNicknameBuddies.containsKey(formatted)) {
		            ((Map) pendingNicknameBuddies).put(formatted, buddy);
		            if (null == nicknameListener) {
		                nicknameListener = new NicknameListener();
		                connection.getNicknameService().addListener(nicknameListener);
		            }
		            connection.getNicknameService().requestNickname(uin);
		        }
            }
        }
    }

    /**
     * The three fire methods only pick the IcqEventListener entry point: handleInfo for list
     * commands, handleStatus for details, handleMessage for errors.
     */
    private void fireBuddyEvent(Command evt) {
        listener.handleInfo(evt);
    }

    private void fireDetailsEvent(DetailsMessage evt) {
        listener.handleStatus(evt);
    }

    private void fireErrorEvent(AdminMessageEvent evt) {
        listener.handleMessage(evt);
    }

    /**
     * Maps OSCAR privacy modes to EIM permit modes. ALLOW_BUDDIES and ALLOW_ALLOWED both become
     * PermitSome, so the mapping loses information. Anything else, including a null mode, ends in
     * an exception.
     */
    private static PermitMode toPermitMode(PrivacyMode mode) throws IllegalArgumentException {
        switch (mode) {
            case ALLOW_ALL:
                return PermitMode.PermitAll;
            case ALLOW_BUDDIES:
                return PermitMode.PermitSome;
            case ALLOW_ALLOWED:
                return PermitMode.PermitSome;
            case BLOCK_ALL:
                return PermitMode.DenyAll;
            case BLOCK_BLOCKED:
                return PermitMode.DenySome;
            default:
                throw new IllegalArgumentException("Illegal OSCAR privacy mode : " + mode); //$NON-NLS-1$
        }
    }

    /**
     * The inverse of toPermitMode. PermitSome maps only to ALLOW_ALLOWED, so a server mode of
     * ALLOW_BUDDIES sent to EIM as PermitSome comes back as ALLOW_ALLOWED if EIM sets it again.
     */
    private static PrivacyMode toOscarPrivacyMode(PermitMode mode) throws IllegalArgumentException {
        switch (mode) {
            case PermitAll:
                return PrivacyMode.ALLOW_ALL;
            case PermitSome:
                return PrivacyMode.ALLOW_ALLOWED;
            case DenyAll:
                return PrivacyMode.BLOCK_ALL;
            case DenySome:
                return PrivacyMode.BLOCK_BLOCKED;
            default:
                throw new IllegalArgumentException("illegal permit mode : " + mode); //$NON-NLS-1$
        }
    }
    
    /**
     * Turns privacy-list changes from the server into EIM events. Block and allow become
     * UserAddedMessage in the deny or permit list, and unblock and disallow become
     * ContactInfoEvent, each filed under the default group.
     */
    private class PermissionListener implements PrivacyListListener {
        @Override
        public void onPrivacyModeChanged(PrivacyList list, PrivacyMode oldMode, PrivacyMode newMode) {
        	if(logEvents) {
        		OscarHelper.debug("Permission list changed - privacy mode changed : " + newMode); //$NON-NLS-1$
        	}
            PermitMode permitMode;
            // An unmappable mode is logged and no PermissionChangeEvent is sent, so EIM keeps its
            // previous permit mode.
            try {
                permitMode = toPermitMode(newMode);
                fireBuddyEvent(new PermissionChangeEvent(permitMode));
            } catch (IllegalArgumentException e) {
                OscarHelper.error("Permission list changed - privacy mode cannot be maped to 'permit mode'"); //$NON-NLS-1$
            }
        }

        @Override
        public void onBuddyBlocked(PrivacyList list, Set allowed, Set blocked, ScreenName screenName) {
        	if(logEvents) {
        		OscarHelper.debug("Permission list changed - buddy blocked : " + screenName); //$NON-NLS-1$
        	}
            // Added entries are built from the contact with createUserFromContact, while removed
            // entries below use the lighter createUserByUid reference.
            EIMUser user = OscarHelper.createUserFromContact(factory, screenName);
            fireBuddyEvent(new UserAddedMessage(ContactListType.DENY_TYPE, user, factory.getDefaultUidGroup()));
        }

        @Override
        public void onBuddyUnblocked(PrivacyList list, Set allowed, Set blocked, 
                ScreenName screenName) {
        	if(logEvents) {
        		OscarHelper.debug("Permission list changed - buddy unblocked : " + screenName); //$NON-NLS-1$
        	}
            fireBuddyEvent(new ContactInfoEvent(ContactListType.DENY_TYPE, 
                    OscarHelper.createUserByUid(factory, screenName), factory.getDefaultUidGroup()));
        }

        @Override
        public void onBuddyAllowed(PrivacyList list, Set allowed, Set blocked, ScreenName screenName) {
        	if(logEvents) {
        		OscarHelper.debug("Permission list changed - buddy allowed : " + screenName); //$NON-NLS-1$
        	}
            EIMUser user = OscarHelper.createUserFromContact(factory, screenName);
            fireBuddyEvent(new UserAddedMessage(ContactListType.PERMIT_TYPE, user, factory.getDefaultUidGroup()));
        }

        @Override
        public void onBuddyDisallowed(PrivacyList list, Set allowed, Set blocked, 
                ScreenName screenName) {
        	if(logEvents) {
        		OscarHelper.debug("Permission list changed - buddy disallowed : " + screenName); //$NON-NLS-1$
        	}
            fireBuddyEvent(new ContactInfoEvent(ContactListType.PERMIT_TYPE, 
                    OscarHelper.createUserByUid(factory, screenName), factory.getDefaultUidGroup()));
        }
    }

    /**
     * Reports a rename as a GroupRenameEvent pairing a group built from the old name with one
     * built from the group's current state. EIM can therefore find its entry by the old name.
     */
    private class GroupContactListener implements GroupListener {
        @Override
        public void onGroupChanged(Subscription group, String oldName, String newName) {
            fireBuddyEvent(new GroupRenameEvent(ContactListType.MAIN_TYPE, 
                    OscarHelper.createGroupByUid(factory, oldName), OscarHelper.createGroupFromLink(factory, group)));
        }
    }

    /**
     * Relays buddy-list changes from the server to EIM and keeps listener registration in step
     * with them. New groups and buddies get their listener after the event is fired, and removed
     * ones lose it.
     */
    private class ContactListListener implements BuddyListListener {
        @Override
        public void onBuddyListLoaded(BuddyList buddyList) {
        	if(logEvents) {
        		OscarHelper.debug("Buddy list finished coming."); //$NON-NLS-1$
        	}
        }

        @Override
        public void onGroupRemoved(BuddyList buddyList, Subscription group) {
        	if(logEvents) {
        		OscarHelper.debug("Group removed : " + group.getName()); //$NON-NLS-1$
        	}
            fireBuddyEvent(new GroupRemovedMessage(ContactListType.MAIN_TYPE, 
                    OscarHelper.createGroupFromLink(factory, group)));
            group.removeListener(groupContactListener);                    
        }

        @Override
        public void onGroupAdded(BuddyList bl, Subscription group, List buddiesAdded) {
        	if(logEvents) {
        		OscarHelper.debug("Group added : " + group.getName()); //$NON-NLS-1$
        	}
            fireBuddyEvent(new GroupAddedMessage(ContactListType.MAIN_TYPE, 
                    OscarHelper.createGroupFromLink(factory, group)));
            registerGroupListener(group);
        }

        @Override
        public void onBuddyAdded(BuddyList buddyList, Subscription group, Message buddy) {
        	if(logEvents) {
        		OscarHelper.debug("Buddy added : " + buddy.getScreenName() + " in group : " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            fireBuddyEvent(new UserAddedMessage(ContactListType.MAIN_TYPE, buildBuddyUser(factory, buddy, isPhoneSupported()), 
                    OscarHelper.createGroupFromLink(factory, group)));            
            registerBuddyListener(buddy);
        }

        @Override
        public void onBuddyRemoved(BuddyList buddyList, Subscription group, Message buddy) {
        	if(logEvents) {
        		OscarHelper.debug("Buddy removed : " + buddy + " from group : " + group.getName()); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            fireBuddyEvent(new ContactInfoEvent(ContactListType.MAIN_TYPE, buildBuddyReference(factory, buddy), 
                    OscarHelper.createGroupFromLink(factory, group)));
            buddy.removeListener(buddyChangeListener);
        }

        @Override
        public void onBuddyAddFailed(BuddyList buddyList, Message buddy, int errorCode) {
        	if(logEvents) {
        		OscarHelper.debug("Buddy cannot be added : " + buddy +", reason  : " + errorCode); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            IMessage.Reason reason;
            if(10 == errorCode) {
                reason = IMessage.Reason.CL_USER_ALREADY_ON_LIST;                
            } else {
                reason = IMessage.Reason.CL_CONTACT_LIST_ERROR;        
            }
            fireErrorEvent(new AdminMessageEvent(98, 
                    reason, "Cannot add contact : " + buddy)); //$NON-NLS-1$
        }

        @Override
        public void onBuddyModifyFailed(BuddyList buddyList, Message buddy, int errorCode) {
        	if(logEvents) {
        		OscarHelper.debug("Buddy cannot be modified : " + buddy +", reason  : " + errorCode); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            fireErrorEvent(new AdminMessageEvent(98, 
                    IMessage.Reason.CL_CONTACT_LIST_ERROR, "Cannot modify contact : " + buddy)); //$NON-NLS-1$
        }

        @Override
        public void onGroupAddFailed(BuddyList buddyList, Subscription group, int errorCode) {
        	if(logEvents) {
        		OscarHelper.debug("Group cannot be added : " + group +", reason  : " + errorCode); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            IMessage.Reason reason;
            if(10 == errorCode) {
                reason = IMessage.Reason.CL_GROUP_ALREADY_ON_LIST;                
            } else {
                reason = IMessage.Reason.CL_CONTACT_LIST_ERROR;        
            }
            fireErrorEvent(new AdminMessageEvent(98, 
                    reason, "Cannot add group : " + group)); //$NON-NLS-1$
        }

    }

    /**
     * Only alias, comment, email and phone changes are relayed to EIM. Status, auth, flags,
     * free-form detail and screen-name changes are received and dropped.
     */
    private class BuddyChangeListener implements BuddyListener {
        @Override
        public void onBuddyStatusCode(Message buddy, int newCode, int oldCode) {
        }

        @Override
        public void onAliasChanged(Message buddy, String newValue, String oldValue) {
            if(logEvents) {
        		OscarHelper.debug("Buddy changed : " + buddy + " - 'alias' changed : " + oldValue); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            // The value passed on to EIM is the oldValue argument, under the same key that
            // buildBuddyUser uses.
            sendDetailUpdate(buddy, NAME_ALIAS_KEY, oldValue);           
        }

        @Override
        public void onBuddyAuthChanged(Message buddy, int apply, int deny) {
        }

        @Override
        public void onBuddyDetailChanged(Message buddy, String detail, String value) {
            
        }

        @Override
        public void onBuddyFlagsChanged(Message buddy, boolean waiting, 
                boolean typing) {
            
        }

        @Override
        public void onCommentChanged(Message buddy, String newValue, String oldValue) {
            if(logEvents) {
        		OscarHelper.debug("Buddy changed : " + buddy + " - 'comment' changed : " + oldValue); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            sendDetailUpdate(buddy, COMMENT_KEY, oldValue);            
        }

        @Override
        public void onEmailChanged(Message buddy, String newValue, String oldValue) {
            if(logEvents) {
        		OscarHelper.debug("Buddy changed : " + buddy + " - 'email' changed : " + oldValue); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            sendDetailUpdate(buddy, EMAIL_KEY, oldValue);            
        }

        @Override
        public void onPhoneChanged(Message buddy, String newValue, String oldValue) {
            if(logEvents) {
        		OscarHelper.debug("Buddy changed : " + buddy + " - 'phoneMobile' changed : " + oldValue); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            sendDetailUpdate(buddy, PHONE_MOBILE_KEY, oldValue);           
        }
        
        @Override
		public void onBuddyScreenNameChanged(Message buddy, ScreenName oldScreenName,
				ScreenName newScreenName) {
			
		}

        /**
         * Wraps a single key/value pair in an EIMDetailsUser and sends it as a DetailsMessage for
         * the buddy's uid reference. A null key sends nothing.
         */
        private void sendDetailUpdate(Message buddy, String key, String oldValue) {
            if(null == key) {
                return;
            }
            UidUser user = buildBuddyReference(factory, buddy);
            EIMDetailsUser detailsUser = EIMDetailsUser.createDetailsSingle(key, oldValue);
            DetailsMessage evt = new DetailsMessage( user, detailsUser, 2, false);
            fireDetailsEvent(evt);
        }
    }

    /**
     * Of all the UserInfoListener callbacks, only onNicknameReceived has an effect: it completes a
     * request started by trackNickname.
     */
    private class NicknameListener implements UserInfoListener {
        @Override
        public void onDetailsRequested(DetailsService service) {
            

        }

        @Override
        public void onDetailsUpdated(DetailsService service, Map details, 
                Object sequence, boolean isIcq) {
            

        }

        @Override
        public void onStatusUpdate(DetailsService service, ServiceStatus status) {

        }

        @Override
        public void onNicknameCompleted(NicknameService service, long uin, Map details) {


        }

        @Override
        public void onNicknameFailed(NicknameService service, long uin, NicknameError error) {

        }

        /**
         * The pending entry is looked up and removed by the decimal form of the UIN. A reply only
         * matches a buddy whose formatted screen name is that exact string; for example UIN 12345
         * matches key "12345".
         */
        @Override
        public void onNicknameReceived(NicknameService service, long uin, Map details) {
            ContactListUpdate buddy = (ContactListUpdate) pendingNicknameBuddies.remove(Long.toString(uin));
            if (null != buddy) {
                // A reply with no nickname field still clears the pending entry, but leaves the
                // buddy's nickname unchanged.
                if (null != details.get(UserDetailField.NICK_NAME)) {
                    buddy.setNickname((String) details.get(UserDetailField.NICK_NAME));
                }
            }
        }
    }
    
    /**
     * Collects alias, comment, email and, when phones are supported, mobile phone into a map of up
     * to four keys, skipping nulls and whatever OscarHelper.removeEmptyValues drops. For example,
     * a buddy with only an alias yields one entry, and a buddy with none yields null details
     * rather than an empty EIMDetailsUser.
     */
    static EIMUser buildBuddyUser(IEIMFactoryObject factory, Message buddy, boolean isPhoneSupported) {
        Map details = new HashMap(4);
        if (null != buddy.getAlias()) {
            details.put(NAME_ALIAS_KEY, buddy.getAlias());
        }
        if (null != buddy.getComment()) {
            details.put(COMMENT_KEY, buddy.getComment());
        }
        if (null != buddy.getEmail()) {
            details.put(EMAIL_KEY, buddy.getEmail());
        }
        if (isPhoneSupported && null != buddy.getPhoneMobile()) {
            details.put(PHONE_MOBILE_KEY, buddy.getPhoneMobile());
        }
        OscarHelper.removeEmptyValues(details);
        EIMDetailsUser buddyDetails = null;
        if (false == details.isEmpty()) {
            buddyDetails = new EIMDetailsUser(details);
        }
        return OscarHelper.createDetailedUser(factory, buddy.getScreenName(), buddyDetails);
    }

    /**
     * Builds a uid-only user from the buddy's screen name, for events that only need to identify
     * the contact.
     */
    static UidUser buildBuddyReference(IEIMFactoryObject factory, Message buddy) {
        return OscarHelper.createUserByUid(factory, buddy.getScreenName());
    }

    /**
     * Returns a handler whose isPhoneSupported is always true, so phone numbers are carried in
     * both directions.
     */
    static ContactListHandler createHandler(IEIMFactoryObject factory, IcqEventListener listener, ContactListConnection connection) {
        return new ContactListHandler(factory, listener, connection) {
            @Override
            protected boolean isPhoneSupported() {
                return true;
            }
        };
    }
    
    /**
     * Returns a handler built the same way as createHandler, with phone support reported as true.
     */
    static ContactListHandler createHandlerInstance(IEIMFactoryObject factory, IcqEventListener listener, ContactListConnection connection) {
        return new ContactListHandler(factory, listener, connection) {
            @Override
            protected boolean isPhoneSupported() {
                return true;
            }
        };
    }
}
