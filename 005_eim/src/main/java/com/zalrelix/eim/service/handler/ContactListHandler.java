/*
 * Collects contact-list responses, which may arrive in several parts, and routes each complete one
 * by its command, dsn and list id to a handler that updates the session or replies with packets.
 * The initial load runs through shared state: a group-list response fills contactModel and, while
 * the session is uninitialized, requests the contact list. The contact-list response places
 * contacts in those groups. flushPendingContacts then hands the model to session.initialize and
 * sets contactModel to null, after which group-list responses only report groups the session model
 * lacks. Contacts waiting for the Recent Contacts group are parked in pendingUsers until a
 * group-list response names it.
 */
package com.zalrelix.eim.service.handler;

import static com.zalrelix.eim.dev.EIMLogger.LogModule.MS;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.AdminMessageEvent;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.EmailEvent;
import com.zalrelix.eim.model.event.GroupAddedMessage;
import com.zalrelix.eim.model.event.GroupRemoveEvent;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.UserAddMessage;
import com.zalrelix.eim.model.event.UserAddedMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.protocol.BodyResponse;
import com.zalrelix.eim.service.protocol.MySpacePacket;
import com.zalrelix.eim.service.protocol.PacketFactory;
import com.zalrelix.eim.service.protocol.ServerResponse;
import com.zalrelix.eim.util.EIMChecksum;
import com.zalrelix.eim.util.bimap.Relation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles contact list related packets.
 */
class ContactListHandler extends PacketHandler
{

   private final int MAX_CONTACT_PACKET_SIZE = 256;
   /**
    * Bit in the command code that dispatchResponse checks before any other match; any response
    * carrying it goes to handleError.
    */
   private final int FLAG_GROUP_RESPONSE = 0x0400;
   /**
    * Fallback group for contacts whose group name is empty. It is created on demand when the
    * contact list refers to it but the model lacks it.
    */
   private final String RECENT_CONTACTS_GROUP = "Recent Contacts";

   /**
    * Holds partial responses keyed by request id until a part with mtf 0 arrives; all access is
    * synchronized on this map.
    */
   private final Map<Integer, BodyResponse> pendingPackets = new HashMap<Integer, BodyResponse>();
   /**
    * Non-null only during the initial load. flushPendingContacts sets it to null, and
    * handleGroupList reads that as the switch from building the model to reporting added groups.
    * handleContactList needs it to still be non-null.
    */
   private AddressBookModel contactModel = new AddressBookModel();
   /**
    * Contacts whose target is Recent Contacts while that group does not exist yet. They wait for
    * the group-list response that names it, and the initial flush is deferred while this set is
    * not empty.
    */
   private Set<EIMUser> pendingUsers = new HashSet<EIMUser>();

   ContactListHandler(MySpaceUserSession session) {
      super(session);
   }

   @Override
   void handle(ServerResponse resp) throws MySpaceProtocolException, MySpaceException {
      // Wraps a plain response so its multi-part fields and body can be read.
      BodyResponse response = resp instanceof BodyResponse
                              ? (BodyResponse)resp
                              : new BodyResponse(resp);

      final int mtfValue = response.getMtfValue();
      synchronized (pendingPackets) {
         // partial responses are held back until the last part has arrived
         final BodyResponse previous = pendingPackets.remove(Integer.valueOf(response.getRequestId()));
         if (previous != null) {
            response.appendBody(previous.getBody());
         }
         // A positive mtf means more parts follow, so the merged response is stored again instead
         // of dispatched.
         if (mtfValue > 0) {
            ((Map)pendingPackets).put(response.getRequestId(), response);
         }
         else {
            dispatchResponse(response);
         }
      }
   }

   void dispatchResponse(BodyResponse response) throws MySpaceProtocolException, MySpaceException {
      // Clears bit 0x100 so a command with that bit matches the same branch; for example, 0x101
      // becomes 1. The 0x400 error bit is kept for the first test.
      int command = response.getCommand() & ~0x100;
      final int dsn = response.getDsn();
      final int listId = response.getListId();

      if (((command & FLAG_GROUP_RESPONSE) == FLAG_GROUP_RESPONSE)) {
         handleError(response);
      }
      else if (command == 1 && dsn == 2 && listId == 6) {
         handleGroupList(response);
      }
      else if (command == 1 && dsn == 0 && listId == 1) {
         handleContactList(response);
      }
      else if (command == 1 && dsn == 1 && listId == 4) {
         handlePrivacy(response);
      }
      else if (command == 1 && dsn == 4 && (listId == 3 || listId == 5)) {
         // List id 5 marks a batch reply and 3 a single-user reply, which changes the event types
         // handleContactInfo sends.
         final boolean isBatch = (listId == 5);
         handleContactInfo(response, isBatch);
      }
      else if (command == 2 && dsn == 2 && listId == 16) {
         handleGroupDeleted(response);
      }
      else if (command == 3 && dsn == 2 && listId == 16) {
         handleGroupRemoved(response);
      }
      else if (command == 1 && dsn == 5 && listId == 7) {
         handleUserAdded(response);
      }
      else if (command == 1 && dsn == 35 && listId == 43) {
         handleStatusText(response);
      }
      else if (command == 1 && dsn == 7 && listId == 18) {
         handleMailNotification(response);
      }
   }

   private void handleError(BodyResponse response) throws MySpaceProtocolException {
      // Masking with 0x500 strips both the 0x100 bit and the error bit so the base request can be
      // recognized; for example, 0x501 becomes 1.
      int command = response.getCommand() & ~0x500;
      int dsn = response.getDsn();
      int listId = response.getListId();
      String message = null;

      // The text comes from the first record's ErrorMessage and falls back to the raw body value
      // when that is absent.
      List<Map<String, String>> records = response.getRecords();
      if (records.size() > 0) {
         Map<String, String> record = records.get(0);
         message = record.get("ErrorMessage");
      }
      if (message == null) {
         message = response.getValue("body");
      }

      // Errors for the status-text request (1/35/43) are only logged. Every other error reaches
      // the user as an AdminMessageEvent with code 98.
      if (command == 1 && dsn == 35 && listId == 43) {
         EIMLogger.getInstance().traceInfo(MS, "Ignoring mood response error: "+message);
         return;
      }

      final AdminMessageEvent event
         = new AdminMessageEvent(98, IMessage.Reason.UNKNOWN, message);
      session.send(event);
   }

   private void handleGroupList(BodyResponse response) throws MySpaceProtocolException, MySpaceException {
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      // Populate groups
      final List<Map<String, String>> records = response.getRecords();
      // Existing groups are read only after the initial load has finished; during the load the set
      // stays empty.
      final Set<UidGroup> currentGroups = (contactModel == null)
                                          ? session.getModel().getGroupUids()
                                          : Collections.<UidGroup>emptySet();
      for (int i = 0; i < records.size(); i++) {
         final Map<String, String> record = records.get(i);
         String groupId = record.get("GroupID");
         String groupName = record.get("GroupName");

         // Records lacking either GroupID or GroupName are skipped.
         if (groupId != null && groupName != null) {
            final UidGroup group = validator.createUidGroup(groupName, groupId);
            if (null != contactModel) { // initial contact list
               contactModel.addGroupEntry(ContactListType.MAIN_TYPE, group);
               // When Recent Contacts appears during the load, parked contacts are placed in it
               // and the deferred flush runs now. That sets contactModel to null, so later records
               // in this same response take the update path, and since currentGroups was computed
               // as empty, each of them is sent as a GroupAddedMessage.
               if (RECENT_CONTACTS_GROUP.equals(groupName) && !pendingUsers.isEmpty()) {
                  for (final EIMUser tmpUser : pendingUsers) {
                     contactModel.addUser(ContactListType.MAIN_TYPE, tmpUser, group);
                  }
                  pendingUsers.clear();
                  flushPendingContacts();
               }
            }
            else if (!currentGroups.contains(group)) {
               final GroupAddedMessage message = new GroupAddedMessage(ContactListType.MAIN_TYPE, group);
               session.send(message);
            }
         }
      }

      // Requests the contact list until the session is initialized, so in the initial load the
      // group list is handled before the contact list.
      if (!session.isInitialized()) {
         final MySpacePacket packet = session.getPacketBuilder().requestContactList();
         session.sendPacket(packet);
      }
   }

   private void handleContactList(BodyResponse response) throws MySpaceProtocolException, MySpaceException {
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      final PacketFactory builder = session.getPacketBuilder();
      final List<Map<String, String>> records = response.getRecords();
      for (int i = 0; i < records.size(); i++) {
         final Map<String, String> record = records.get(i);
         String contactId = record.get("ContactID");
         String nickName = record.get("NickName");
         String groupName = record.get("GroupName");
         String visibility = record.get("Visibility");

         if (contactId != null) {
            final UidUser user = validator.createUidUser(contactId);
            // Visibility "2" puts the contact on the deny list under the default group, whatever
            // its group name.
            if (visibility != null && "2".equals(visibility)) {
               // this is a deny group user
               contactModel.addUser(ContactListType.DENY_TYPE, validator.createUser(user, EIMDetailsUser.createDetailsAlias(nickName)), validator.getDefaultUidGroup());
            }
            else if (groupName != null) {
               // An empty group name is replaced with Recent Contacts, and the server is also told
               // to file the contact there.
               if (groupName.length() <= 0) {
                  groupName = RECENT_CONTACTS_GROUP;
                  final MySpacePacket packet = builder.addContactToGroup(contactId, RECENT_CONTACTS_GROUP, null, -1);
                  session.sendPacket(packet);
               }
               // The group is found by exact name among the model's main-list groups.
               final UidGroup group = findGroupByName(contactModel, groupName);
               if (group != null) {
                  contactModel.addUser(ContactListType.MAIN_TYPE, validator.createUser(user, EIMDetailsUser.createDetailsAlias(nickName)), group);
               }
               else if (RECENT_CONTACTS_GROUP.equals(groupName)) {
                  final MySpacePacket packet = builder.createGroup(RECENT_CONTACTS_GROUP);
                  session.sendPacket(packet);
                  pendingUsers.add(validator.createUser(user, EIMDetailsUser.createDetailsAlias(nickName)));
               }
               else {
                  EIMLogger.getInstance().traceWarn(MS, "Group  "+groupName+" for user "+contactId+" does not exist.");
               }
            }
         }
      }

      // Flushes only when nothing is parked; otherwise handleGroupList runs the flush once Recent
      // Contacts is reported.
      if (pendingUsers.isEmpty()) {
         flushPendingContacts();
      }
   }

   private void flushPendingContacts() throws MySpaceProtocolException, MySpaceException {
      final PacketFactory builder = session.getPacketBuilder();

      // The session receives the model before any per-user packets are sent.
      session.initialize(contactModel);

      // Every user in the model gets an addUserToList packet. User info is requested only for
      // users in at least one main-list group, so deny-list users get no info request.
      for (UidUser user : contactModel.getUserMap().keySet()) {
         final MySpacePacket userPacket = builder.addUserToList(user.getName(), false);
         session.sendPacket(userPacket);

         final Relation<UidGroup, UidUser> relations = contactModel.getRelationsByList().get(ContactListType.MAIN_TYPE);
         int groupCount = relations.countSources(user);
         if (groupCount > 0) {
            final MySpacePacket infoPacket = builder.requestUserInfo(user.getName());
            session.sendPacket(infoPacket);
         }
      }
      // Ends the initial load; from here on handleGroupList only reports new groups.
      contactModel = null;
   }

   private void handlePrivacy(BodyResponse response) throws MySpaceProtocolException {
      List<Map<String, String>> records = response.getRecords();
      if (records.size() < 1) {
         throw new MySpaceProtocolException("Error in contact info: "+response);
      }

      for (int i = 0; i < records.size(); i++) {
         Map<String, String> record = records.get(i);
         // Only the low bit of PrivacyMode is kept; for example, "3" gives 1, and a missing value
         // throws NumberFormatException. ShowOnlyToList is true only for the text "true" in any
         // case. Each record calls setPrivacy, so the last record's values stand.
         long privacyMode = Long.parseLong(record.get("PrivacyMode")) & 0x01;
         boolean showOnlyToList = Boolean.parseBoolean(record.get("ShowOnlyToList"));
         session.setPrivacy(showOnlyToList ? 1 : 0, (int)privacyMode, false);
      }
   }

   private void handleContactInfo(BodyResponse response, boolean isBatch) throws MySpaceProtocolException {
      // A pending add request with this request id is removed here, so it is consumed once and
      // applied to every record in the response.
      UserAddMessage addMessage = session.removePendingRequest(response.getRequestId());

      List<Map<String, String>> records = response.getRecords();
      if (records.size() < 1) {
         throw new MySpaceProtocolException("Error in contact info: "+response);
      }

      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      for (int i = 0; i < records.size(); i++) {
         Map<String, String> record = records.get(i);
         String userName = record.get("UserID");
         if (userName != null) {
            final UidUser userId = validator.createUidUser(userName);

            EIMDetailsUser user = parseDetailsUser(record);
            boolean deleted = Boolean.parseBoolean(record.get("Deleted"));

            // With a pending add, an existing non-deleted user is added through addContactToGroup
            // and anything else is reported as missing. Without one, details are sent only for
            // non-deleted users with at least one known field: batch replies send a DetailsEvent,
            // single replies a DetailsMessage keyed by the UidUser.
            if (addMessage != null) {
               if (user != null && !deleted) {
                  addContactToGroup(userName, user, addMessage);
               }
               else {
                  final AdminMessageEvent event
                     = new AdminMessageEvent(98, IMessage.Reason.UNKNOWN, "User does not exist: "+userName);
                  session.send(event);
               }
            }
            else if (user != null && !deleted) {
               final BaseEvent event
                  = isBatch
                    ? new DetailsEvent(user, 2, true)
                    : new DetailsMessage(userId, user, 2, true);
               session.send(event);
            }
            String url = record.get("ImageURL");
            String checksumString = record.get("LastImageUpdated");
            // The checksum string joins the image URL and LastImageUpdated with '@'; for example,
            // U and 42 give "U@42". A malformed URL still sends the checksum, with a null picture
            // URL.
            if (checksumString != null && url != null && checksumString.length() > 0) {
               final EIMChecksum checksum
                  = new EIMChecksum(url+'@'+checksumString);
               URL picUrl;
               try {
                  picUrl = new URL(url);
               }
               catch (MalformedURLException x) {
                  picUrl = null;
               }

               // dispatch checksum
               final PictureChecksumMessage message
                  = isBatch
                    ? new PictureChecksumMessage(checksum, picUrl)
                    : new PictureChecksumMessage(userId, checksum, picUrl);
               session.send(message);
            }
            else if (isBatch) {
               final PictureChecksumMessage nomessage = new PictureChecksumMessage(null);
               session.send(nomessage);
            }
         }
      }
   }

   private void addContactToGroup(String userName, EIMDetailsUser user, UserAddMessage addMessage) throws MySpaceProtocolException  {
      final PacketFactory builder = session.getPacketBuilder();
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      UidUser uidUser = validator.createUidUser(userName);

      UserAddedMessage message;
      // For the main list, four packets go out in this order: a member request, blockContact,
      // addContactToGroup into the requested group with -1, and a user-info request. The resulting
      // event carries the parsed details.
      if (addMessage.getList() == ContactListType.MAIN_TYPE) {
         MySpacePacket packet = builder.requestMember(userName);
         session.sendPacket(packet);

         packet = builder.blockContact(userName);
         session.sendPacket(packet);

         packet = builder.addContactToGroup(userName, addMessage.getGroup().getName(), null, -1);
         session.sendPacket(packet);

         packet = builder.requestUserInfo(userName);
         session.sendPacket(packet);
         message = new UserAddedMessage(ContactListType.MAIN_TYPE,
            validator.createUser(uidUser, user),
            addMessage.getGroup());
      }
      else {
         // For any other list the contact is unblocked and filed under Recent Contacts with 2, and
         // the event places a user without details in the default group of the deny list.
         MySpacePacket packet = builder.unblockContact(userName);
         session.sendPacket(packet);

         packet = builder.addContactToGroup(userName, RECENT_CONTACTS_GROUP, null, 2);
         session.sendPacket(packet);

         message = new UserAddedMessage(ContactListType.DENY_TYPE,
            validator.createUser(uidUser),
            validator.getDefaultUidGroup());
      }

      session.send(message);
   }

   /**
    * Copies up to five record fields into detail keys, turning Gender "M" and "F" into "male" and
    * "female" and keeping any other gender as given. Example: a record holding only Gender "F"
    * yields details {StrGender=female}. Returns null when none of the five fields is present.
    */
   private EIMDetailsUser parseDetailsUser(Map<String, String> record) {
      final EIMDetailsUser user;
      final Map<String, String> userDetails = new HashMap<String, String>();
      String nickname = null;
      if ((nickname = record.get("DisplayName")) != null) {
         userDetails.put("StrNameNick", nickname);
      }
      if ((nickname = record.get("NickName")) != null) {
         userDetails.put("StrNameAlias", nickname);
      }
      if ((nickname = record.get("RealName")) != null) {
         userDetails.put("StrNameFull", nickname);
      }
      String value = null;
      if ((value = record.get("Location")) != null) {
         userDetails.put("StrAddressHome", value);
      }
      if ((value = record.get("Gender")) != null) {
         if (value.equals("M")) {
            value = "male";
         }
         else if (value.equals("F")) {
            value = "female";
         }
         userDetails.put("StrGender", value);
      }
      user
         = (!userDetails.isEmpty())
           ? new EIMDetailsUser(userDetails)
           : null;
      return user;
   }

   private void handleGroupDeleted(BodyResponse response) throws MySpaceProtocolException {
      List<Map<String, String>> records = response.getRecords();
      if (records.size() < 1) {
         throw new MySpaceProtocolException("Error in group deleted response: "+response);
      }
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      for (int i = 0; i < records.size(); i++) {
         Map<String, String> record = records.get(i);
         String groupName = record.get("GroupName");
         String myspaceId = record.get("GroupID");
         // Records without GroupName are skipped. A name without GroupID triggers a block-list
         // request; with both, a GroupRenameEvent replaces the model's group for that id with a
         // new group under the given name.
         if (groupName != null) {
            if (myspaceId == null) {
               final MySpacePacket packet = session.getPacketBuilder().requestBlockList();
               session.sendPacket(packet);
            }
            else {
               try {
                  final UidGroup oldgroup = session.getModel().getGroup(ContactListType.MAIN_TYPE, myspaceId);
                  final UidGroup newgroup
                     = validator.createUidGroup(groupName, myspaceId);
                  GroupRenameEvent message = new GroupRenameEvent(
                     ContactListType.MAIN_TYPE, oldgroup, newgroup);
                  session.send(message);
               }
               catch (EIMExceptionContainer x) {
                  EIMLogger.getInstance().traceWarn(MS, x.getMessage());
               }
            }
         }
      }
   }

   private void handleGroupRemoved(BodyResponse response) throws MySpaceProtocolException {
      List<Map<String, String>> records = response.getRecords();
      if (records.size() < 1) {
         throw new MySpaceProtocolException("Error in group deleted response: "+response);
      }
      for (int i = 0; i < records.size(); i++) {
         Map<String, String> record = records.get(i);
         final String myspaceId = record.get("GroupID");
         // Each GroupID known to the model produces a GroupRemoveEvent; unknown ids are logged and
         // skipped.
         if (myspaceId != null) {
            try {
               final UidGroup group = session.getModel().getGroup(ContactListType.MAIN_TYPE, myspaceId);
               final GroupRemoveEvent message
                  = new GroupRemoveEvent(ContactListType.MAIN_TYPE, group);
               session.send(message);
            }
            catch (EIMExceptionContainer x) {
               EIMLogger.getInstance().traceWarn(MS, x.getMessage());
            }
         }
      }
   }

   /**
    * Linear scan of the main-list groups by exact, case-sensitive name; returns null when none
    * matches.
    */
   private static UidGroup findGroupByName(AddressBookModel contactModel, String groupName) {
      final Set<UidGroup> groups = (Set<UidGroup>)(Set)contactModel.getGroupsByList().get(ContactListType.MAIN_TYPE);
      for (final UidGroup group : groups) {
         if (groupName.equals(group.getName())) {
            return group;
         }
      }
      return null;
   }

   private void handleUserAdded(BodyResponse response) throws MySpaceProtocolException  {
      // Consumes the pending add request for this request id, as handleContactInfo does.
      UserAddMessage addMessage = session.removePendingRequest(response.getRequestId());

      // is there a possibility that we have a batch request??? or a request for a deleted user???
      List<Map<String, String>> records = response.getRecords();
      for (int i = 0; i < records.size(); i++) {
         Map<String, String> record = records.get(i);
         // Email is preferred over UserName; either is used only in the text of error messages.
         String userName = record.get("Email");
         if (userName == null) {
            userName = record.get("UserName");
         }
         String myspaceId = record.get("UserID");
         // Without a UserID the user is reported as missing. With one and a pending add, a user
         // already in the requested list is reported instead of added; otherwise the UserID, not
         // the email, is passed on as the user name. With no pending add, nothing is sent.
         if (myspaceId == null) {
            final AdminMessageEvent event
               = new AdminMessageEvent(98, IMessage.Reason.UNKNOWN, "User does not exist: "+userName);
            session.send(event);
         }
         else if (addMessage != null) {
            final LengthLimitValidator validator = LengthLimitValidator.getInstance();
            final UidUser userId = validator.createUidUser(myspaceId);
            if (session.getModel().isUserInGroup(userId, addMessage.getList())) {
               final AdminMessageEvent event
                  = new AdminMessageEvent(98, IMessage.Reason.UNKNOWN, "User already exists: "+userName);
               session.send(event);
            }
            else {
               final EIMDetailsUser user = parseDetailsUser(record);
               addContactToGroup(myspaceId, user, addMessage);
            }
         }
      }
   }

   private void handleStatusText(BodyResponse response) throws MySpaceProtocolException  {
      List<Map<String, String>> records = response.getRecords();
      for (int i = 0; i < records.size(); i++) {
         Map<String, String> record = records.get(i);
         final String userName = record.get("UserID");
         if (userName != null) {
            String statusText = record.get("StatusText");

            // Status text is XML-unescaped. A null text is passed to StatusMessage.of as is and
            // still produces a StatusMessage for that user.
            if (statusText != null) {
               statusText = StringCodecUtil.unescapeXml(statusText);
            }
            // dispatch status message
            final LengthLimitValidator validator = LengthLimitValidator.getInstance();
            final UidUser user = validator.createUidUser(userName);
            final com.zalrelix.eim.model.StatusMessage text = com.zalrelix.eim.model.StatusMessage.of(statusText, "plain");
            final StatusMessage message = new StatusMessage(user, new EIMStatus(text));
            session.send(message);
         }
      }
   }

   private void handleMailNotification(BodyResponse response) throws MySpaceProtocolException
   {
      List<Map<String, String>> records = response.getRecords();
      for (int i = 0; i < records.size(); i++) {
         Map<String, String> record = records.get(i);
         // One EmailEvent is sent per record with a Mail field, so two such records send two
         // events.
         if (record.get("Mail") != null) {
            // dispatch mail notification
            final EmailEvent message = new EmailEvent(1);
            session.send(message);
         }
      }
   }

}
