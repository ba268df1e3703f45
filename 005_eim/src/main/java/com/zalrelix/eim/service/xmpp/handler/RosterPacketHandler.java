/*
 * Routes the incoming XMPP stanzas of one client connection. Roster pushes update contact groups.
 * Presence stanzas drive authorization events, status, avatar checksums and capability flags.
 * One-to-one messages become incoming-message or typing notifications, while multi-user chat
 * stanzas are only logged. Presence and messages with a body that arrive before the contact list
 * is received are queued and replayed by flushPendingPackets, so that method must run after the
 * connection reports the list received. Roster pushes and chat states that arrive that early are
 * dropped. Results are never returned: they are pushed through the connection's listeners and
 * event handler.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.commonutil.data.collections.CollectionUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.PictureChecksumMessage;
import com.zalrelix.eim.model.event.AuthorizationEvent;
import com.zalrelix.eim.model.event.IncomingMessageEvent;
import com.zalrelix.eim.model.event.CompositeEventMessage;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucUserExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.request.UnprioritizedItem;
import com.zalrelix.eim.service.xmpp.util.ChatHelper;
import com.zalrelix.eim.service.xmpp.util.DateParser;
import com.zalrelix.eim.service.gtalk.GtalkClientFactory;
import com.zalrelix.eim.util.EIMChecksum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Every received stanza enters through onPacket. The pending queue and the authorization set
 * belong to the single XmppClient passed to the constructor.
 */
public class RosterPacketHandler implements PacketListener
{
   private final static EIMLogger log = EIMLogger.getInstance();
   /**
    * These flags are read once when the class loads, so changing log levels later does not turn
    * packet, notification or chat logging on or off for this handler.
    */
   private final static boolean logPackets = log.canLogInfo(LogModule.XMPP_PACKET);
   private final static boolean logNotifications = log.canLogInfo(LogModule.XMPP_NTF);
   private final static boolean logChats = log.canLogInfo(LogModule.XMPP_CHAT);
   
   private final XmppClient connection;
   /**
    * Holds presence and chat messages, in arrival order, that came before the contact list. They
    * are replayed by flushPendingPackets, and release sets this to null.
    */
   private List<Stanza> pendingPackets = new ArrayList<Stanza>();
   /**
    * Holds bare user identifiers awaiting an authorization answer. A subscribed presence raises an
    * accept event only if its sender is in this set.
    */
   private Set<String> pendingAuthUsers = new HashSet<String>();
   /**
    * These two user-property keys store the last two avatar hashes of a contact, and
    * handlePresence compares each incoming hash against both.
    */
   private final static String photoHashKey = "StrInter2";
   private final static String photoHashKeyAlt = "StrInter3";
   
   public RosterPacketHandler(XmppClient connection)
   {
      this.connection = connection;
   }
   
   @Override
   public void onPacket(Stanza stanza)
   {
      if (stanza instanceof RosterPacket)
      {
         RosterPacket rosterPacket = (RosterPacket)stanza;
         
         // Error results are discarded before the contact-list check, so they never reach
         // handleRoster.
         if (rosterPacket.getType() == IQ.IQType.ERROR)
            return;

         // Unlike presence and chat messages, roster pushes received before the contact list are
         // dropped, not queued.
         if (!connection.isContactListReceived())
            return;
         
         if (logPackets)
            logMessage(LogModule.XMPP_PACKET, " Receive RosterPacket: " + rosterPacket.getChildElementXML());
         
         handleRoster(rosterPacket);
      }
      else if (stanza instanceof PresencePacket)
      {
         if (logPackets)
            logMessage(LogModule.XMPP_PACKET, " Receive Presence from: " + stanza.getFrom() + ": \n" + stanza.toXML());
         
         // A presence carrying a MUC user extension belongs to a group chat and is only logged
         // here.
         ExtensionElement element = stanza.getExtension("x", "http://jabber.org/protocol/muc#user");
         if (element != null && element instanceof MucUserExtension)
         {
            logSessionMessage(LogModule.XMPP, "groupchat must be handled in the conference listener  :\n " + stanza.toXML());
         }
         else
         {
            handlePresence((PresencePacket)stanza);
         }
      }
      else if (stanza instanceof Message)
      {
         Message message = (Message)stanza;
         if (logPackets)
            logMessage(LogModule.XMPP_PACKET, " Receive message:\n " + message.toXML());
         
         // A message with an error is logged and discarded before its type is examined.
         if (message.getError() != null)
         {
            logSessionMessage(LogModule.XMPP, "Message contains error  :\n " + message.toXML());
            return;
         }
         
         if (message.getType() == Message.MessageType.groupchat)
         {
            logSessionMessage(LogModule.XMPP, "groupchat must be handled in the conference listener  :\n " + message.toXML());
         }
         else
         {
            ExtensionElement element = stanza.getExtension("x", "http://jabber.org/protocol/muc#user");
            if (element != null && element instanceof MucUserExtension)
            {
               logSessionMessage(LogModule.XMPP, "muc#user must be handled in the conference listener  :\n " + message.toXML());
            }
            else
            {
               // A message without a body carries only a chat state notification
               if (message.getBody() == null)
               {
                  // Chat states are never queued; handleChatState drops them when the contact list
                  // is missing.
                  handleChatState(message);
               }
               else
               {
                  handleChatMessage(message);
               }
            }
         }
      }
   }

   /**
    * Scans the extensions in order and acts on the first DelayExtension whose element name is
    * composing, paused, active or empty. The breaks stop later extensions from firing a second
    * notification, so a composing element followed by a paused one yields only onComposingStart.
    */
   private void handleChatState(Message message)
   {
      if (!connection.isContactListReceived())
      {
         logSessionMessage(LogModule.XMPP, "Can not handle message notification while contact list was not init :\n " + message.toXML());
         return;
      }
      
      Collection<ExtensionElement> extensions = (Collection<ExtensionElement>) (Collection) message.getExtensions();
      for (ExtensionElement extension : extensions)
      {
         if (extension instanceof DelayExtension)
         {
            DelayExtension delay = (DelayExtension)extension;
            String text = delay.getElementName();
            if (text.equals("composing"))
            {
               connection.getGroupHandler().onComposingStart(message.getFrom(), message.getPacketID());
               break;
            }
            else if (text.equals("") || 
                  text.equals("paused") ||
                  text.equals("active"))
            {
               connection.getGroupHandler().onComposingCancel(message.getFrom(), message.getPacketID());
               break;
            }
         }
      }
   }

   private void handleChatMessage(Message message)
   {
      // A queued message is replayed through onPacket later, so it passes the error and groupchat
      // checks again at that point.
      if (!connection.isContactListReceived())
      {
         ((List) pendingPackets).add(message);
         return;
      }

      // Strips the resource, so user@host/phone becomes user@host. The message object itself is
      // changed, so the composing-cancel call at the end also receives the bare address.
      message.setFrom(message.getFrom().split("/")[0]);
      
      String type = "plain";
      String text = message.getBody();

      // When an XHTML body is present, it replaces the plain body and switches the type to html.
      // Only the first XHTML body is used.
      XhtmlExtension xhtml = (XhtmlExtension)message.getExtension("http://jabber.org/protocol/xhtml-im");
      if (xhtml != null && xhtml.getBodies().hasNext())
      {
         text = xhtml.getBodies().next();
         type = "html";
      }
      
      Date date = null;
      boolean haveDelay = false;
      // A jabber:x:delay stamp marks the event as delayed and supplies its date. Without the
      // stamp, the date stays null and haveDelay stays false.
      DelayExtension delay = (DelayExtension)message.getExtension("jabber:x:delay");
      if (delay != null)
      {
         date = DateParser.parseDate(delay.getValue("stamp"));
         haveDelay = true;
      }

      // This is the model's StatusMessage holding text, date and type, not the event class of the
      // same simple name imported above.
      com.zalrelix.eim.model.StatusMessage mailNotificationText = new com.zalrelix.eim.model.StatusMessage(text, date, type);
      UidUser uidUser = connection.getFactory().createUidUser(message.getFrom());
      IncomingMessageEvent event = new IncomingMessageEvent(mailNotificationText, uidUser, haveDelay);
      // Listeners receive the message before the typing indicator for this sender is cleared.
      connection.notifyListeners(event);
      if (logChats)
         logMessage(LogModule.XMPP_CHAT, "Receive: " + event);

      // Clear composing state
      connection.getGroupHandler().onComposingCancel(message.getFrom(), message.getPacketID());
   }
   
   /**
    * Builds an EIMUser from a roster item's address, using the item's name as the details alias.
    * Every roster method below starts from this conversion.
    */
   private final EIMUser toEIMUser(RosterPacket.MucItem item)
   {
      UidUser uidUser = connection.getFactory().createUidUser(item.getUser());
      EIMDetailsUser user = EIMDetailsUser.createDetailsAlias(item.getName());
      return connection.getFactory().createUser(uidUser, user);
   }
   
   private void handleRoster(RosterPacket iq)
   {
      // An empty roster result that arrives after the list is known has nothing to apply and is
      // skipped.
      if (iq.getItemCount() == 0 && connection.isContactListReceived())
         return;
      
      // ignore the blocked list response
      if (iq.getPacketID().equals("GtalkBlockList"))
      {
         return;
      }
      else
      {
         // Each item is classified from its action and the t attribute of its google:roster
         // extension: H means hidden and B means blocked.
         for (RosterPacket.MucItem item : (Collection<RosterPacket.MucItem>) (Collection) iq.getItems())
         {
            boolean isRemoved = item.getAction().equals(RosterPacket.RosterAction.remove);
            boolean isHidden = false;
            boolean isBlocked = false;

            DelayExtension gtalkInfo = (DelayExtension)item.getExtension("google:roster");
            if (gtalkInfo != null)
            {
               String show = gtalkInfo.getValue("t");
               // A remove action forces hidden to true whenever the extension is present. For
               // example, t=H on a normal item gives hidden, a removed item gives hidden even
               // without t, and t=B gives blocked whether or not the item is removed.
               isHidden = (!isRemoved) ? show != null && show.equals("H") : true;
               isBlocked = (show != null && show.equals("B"));
            }
            
            // Items with no subscription that are not removed, hidden or blocked are remembered as
            // awaiting authorization.
            if (item.getSubscriptionType() == RosterPacket.SubscriptionType.none && 
                  !isRemoved)
            {
               if (!isHidden && !isBlocked)
               {
                  if (!pendingAuthUsers.contains(item.getUser()))
                     pendingAuthUsers.add(item.getUser());
               }
            }
            
            // hidden contacts are handled like removed ones
            if (isRemoved || isHidden)
            {
               // Removed or hidden takes precedence over blocked, so a removed item marked B goes
               // through applyRosterItem, not into the deny list.
               applyRosterItem(item);
            }
            else if (isBlocked)
            {
               setRosterItemNone(item);
            }
            else
            {
               updateRosterItem(item);
            }
         }
      }
   }
   
   /**
    * Looks for the contact in the main list, then the permit list, and otherwise assumes the deny
    * list. It then asks the event handler to remove the contact from the matching groups.
    */
   public void applyRosterItem(RosterPacket.MucItem item)
   {
      ContactRepository typeManager = connection.getTypeManager();
      EIMUser eimUser = toEIMUser(item);
      ContactListType type;
      Set<UidGroup> groups = null;
      
      // find contact type
      if (typeManager.isUserInGroup(eimUser.getUid(), ContactListType.MAIN_TYPE))
         type = ContactListType.MAIN_TYPE;
      else if (typeManager.isUserInGroup(eimUser.getUid(), ContactListType.PERMIT_TYPE))
         type = ContactListType.PERMIT_TYPE;
      else
         type = ContactListType.DENY_TYPE;

      // get it's groups
      if (type == ContactListType.MAIN_TYPE)
      {
         // When the item names no groups, the groups stored in the repository are used. If that
         // lookup throws, nothing is removed and no log entry is written.
         if (item.getGroupNames().size() == 0)
         {
            try {
               groups = typeManager.getGroupsOfUser(eimUser.getUid());
            } catch (EIMExceptionContainer e) {
               return;
            }
         }
         else
         {
            // Named groups come straight from the item. Outside the main list, only the default
            // group is targeted.
            groups = new HashSet<UidGroup>(item.getGroupNames().size());
            for (String group : item.getGroupNames())
               groups.add(connection.getFactory().createUidGroup(group));
         }
      }
      else
         groups = CollectionUtil.createSet(false, new UidGroup[]{connection.getFactory().getDefaultUidGroup()});
      
      connection.getEventHandler().removeUserFromGroups(type, eimUser, groups);
   }
   
   public void updateRosterItem(RosterPacket.MucItem item)
   {
      // The method continues only when isContactVisible returns false for this contact.
      EIMUser eimUser = toEIMUser(item);
      
      // Check if contact is visible
      if (connection.isContactVisible(eimUser.getUid()))
         return;
      
      try
      {
         ContactRepository typeManager = connection.getTypeManager();
         // typeGroups are the groups stored now, and newGroups are those named in the item; when
         // the item names none, the default group stands in for them.
         Set<UidGroup> typeGroups = typeManager.getGroupsOfUser(eimUser.getUid());
         Set<UidGroup> newGroups = new HashSet<UidGroup>(item.getGroupNames().size());
         
         if (item.getGroupNames().size() == 0)
            newGroups.add(connection.getFactory().getDefaultUidGroup());
         else
         {
            for (String group : item.getGroupNames())
               newGroups.add(connection.getFactory().createUidGroup(group));
         }
         
         // Computes both set differences. For example, stored {A,B} and item {B,C} give
         // removedGroups {A} and addedGroups {C}.
         Set<UidGroup> removedGroups = new HashSet<UidGroup>(typeGroups);
         Set<UidGroup> addedGroups = new HashSet<UidGroup>(newGroups);
         
         removedGroups.removeAll(newGroups);
         addedGroups.removeAll(typeGroups);

         Set<UidGroup> currentGroups = typeManager.getGroupUids();
         // A group not yet known to the repository is created in the main list before the contact
         // is added to it.
         for (UidGroup uidGroup : addedGroups)
         {
            if (!currentGroups.contains(uidGroup))
               connection.getEventHandler().addGroup(ContactListType.MAIN_TYPE, uidGroup);
         }
         
         // Pairs removed and added groups one to one, so a change of group becomes a move instead
         // of a remove plus an add. With removed {A} and added {C,D}, A maps to whichever of C or
         // D the set iterates first, and the other is added directly.
         int count = Math.min(removedGroups.size(), addedGroups.size());
         Iterator<UidGroup> addIterator = addedGroups.iterator();
         Iterator<UidGroup> remIterator = removedGroups.iterator();
         HashMap<UidGroup, UidGroup> sourceMap = new HashMap<UidGroup, UidGroup>();
         
         for (int i = 0; i < count; i++)
         {
            UidGroup addItem = addIterator.next();
            UidGroup remItem = remIterator.next();
            
            // Paired entries are removed from both sets through their iterators, so the add and
            // remove calls below see only the unpaired leftovers.
            addIterator.remove();
            remIterator.remove();
            sourceMap.put(remItem, addItem);
         }
         
         if (!addedGroups.isEmpty())
            connection.getEventHandler().addUserToGroups(ContactListType.MAIN_TYPE, eimUser, addedGroups);
         
         if (!removedGroups.isEmpty())
            connection.getEventHandler().removeUserFromGroups(ContactListType.MAIN_TYPE, eimUser, removedGroups);
         
         if (!sourceMap.isEmpty())
         {
            for (UidGroup key : sourceMap.keySet())
            {
               UidGroup value = sourceMap.get(key);
               // Each pair moves the contact out of the old group into its new one within the main
               // list.
               connection.getEventHandler().moveUserToGroup(ContactListType.MAIN_TYPE, eimUser, CollectionUtil.createSet(false, new UidGroup[]{key}), value);
            }
         }
      }
      catch (EIMExceptionContainer e)
      {
         // A failure in either repository lookup is logged as a warning and ends the update. Both
         // lookups run before any event-handler call is made.
         log.traceWarnWithError(LogModule.XMPP, "Error getting groups of user: ", e);
      }
   }
   
   /**
    * Adds the contact to the item's groups, or to the default group when it names none. No remove
    * call is made, so groups the contact already has are kept.
    */
   public void replaceRosterGroups(RosterPacket.MucItem item)
   {
      EIMUser eimUser = toEIMUser(item);
      
      if (item.getGroupNames().size() == 0)
      {
         // Move contact into default group
         connection.getEventHandler().addUserToGroups(ContactListType.MAIN_TYPE, eimUser, CollectionUtil.createSet(false, new UidGroup[]{connection.getFactory().getDefaultUidGroup()}));
      }
      else
      {
         Set<UidGroup> newGroups = new HashSet<UidGroup>(item.getGroupNames().size());
         for (String group : item.getGroupNames())
            newGroups.add(connection.getFactory().createUidGroup(group));

         // Move contact into some groups
         connection.getEventHandler().addUserToGroups(ContactListType.MAIN_TYPE, eimUser, newGroups);
      }
   }
   
   public void setRosterItemNone(RosterPacket.MucItem item)
   {
      // Blocked items are placed in the default group of the deny list rather than the main list.
      EIMUser eimUser = toEIMUser(item);
      
      // Move contact into default group
      connection.getEventHandler().addUserToGroups(ContactListType.DENY_TYPE, eimUser, CollectionUtil.createSet(false, new UidGroup[]{connection.getFactory().getDefaultUidGroup()}));
   }
   
   /**
    * Does nothing until the contact list is received. Each queued stanza then goes back through
    * onPacket, where the flag is already set, so it is handled rather than queued again. The queue
    * is emptied after the loop.
    */
   public void flushPendingPackets()
   {
      if (connection.isContactListReceived())
      {
         for (Stanza stanza : (List<Stanza>) (List) pendingPackets)
            onPacket(stanza);
         
         pendingPackets.clear();
      }
   }
   
   private void handlePresence(PresencePacket presencePacket)
   {
      if (!connection.isContactListReceived())
      {
         ((List) pendingPackets).add(presencePacket);
         return;
      }
      
      // The sender address is passed unchanged to createUidUser, whereas handleChatMessage strips
      // the resource first.
      UidUser uidUser = connection.getFactory().createUidUser(presencePacket.getFrom());

      // check if user requests authorization
      if (presencePacket.getType().equals(PresencePacket.PresenceType.subscribe))
      {
         // A subscription request raises an authorization event with code 3 and returns, so no
         // status or avatar processing follows.
         AuthorizationEvent event = new AuthorizationEvent(3, uidUser, null);
         connection.notifyListeners(event);
         if (logNotifications)
            logMessage(LogModule.XMPP_NTF, " User " + uidUser.getName() + " requests authorization");
         return;
      }
      else if (presencePacket.getType().equals(PresencePacket.PresenceType.unsubscribed))
      {
         // A rejection raises code 2 and is answered with an unsubscribed presence before the user
         // leaves the pending set.
         AuthorizationEvent event = new AuthorizationEvent(2, uidUser, null);
         connection.notifyListeners(event);
         if (logNotifications)
            logMessage(LogModule.XMPP_NTF, " User " + uidUser.getName() + " rejects authorization");

         // reply to the user with an unsubscribed presence
         PresencePacket response = new PresencePacket(PresencePacket.PresenceType.unsubscribed);
         response.setTo(uidUser.getName());
         connection.getConnection().sendPacket(response);

         // Once removed here, a later subscribed presence from this user no longer raises an
         // accept event.
         if (pendingAuthUsers.contains(uidUser.getName()))
            pendingAuthUsers.remove(uidUser.getName());
         return;
      }
      else if (presencePacket.getType().equals(PresencePacket.PresenceType.subscribed))
      {
         // A subscribed presence raises code 1 only for users awaiting authorization; for anyone
         // else it returns without any event.
         if (pendingAuthUsers.contains(uidUser.getName()))
         {
            AuthorizationEvent event = new AuthorizationEvent(1, uidUser, null);
            connection.notifyListeners(event);
            if (logNotifications)
               logMessage(LogModule.XMPP_NTF, " User " + uidUser.getName() + " accepts authorization");
         }
         return;
      }

      // Every other presence type, including unavailable, updates the contact status before the
      // avatar check.
      updatePresenceStatus(presencePacket);
      
      DelayExtension photoUpdate = (DelayExtension)presencePacket.getExtension("vcard-temp:x:update");
      if (photoUpdate != null)
      {
         String photo = photoUpdate.getValue("photo");
         if (photo != null)
         {
            Set events = new HashSet();
            ContactRepository typeManager = connection.getTypeManager();
            EIMChecksum ck = null;
            
            // An empty photo hash means the avatar was removed. Photo becomes null and ck stays
            // null, so the stored value is cleared through the detail events below.
            if (photo.length() == 0)
            {
               // photo was removed
               photo = null;
            }
            else
            {
               ck = new EIMChecksum(photo);   
            }
            
            try
            {
               // The two stored hashes act as a short history. With none stored, the hash goes
               // into the first key. With only the first stored, a differing hash goes into the
               // second key. With both stored, a hash matching neither replaces the first and
               // clears the second. Every change also emits a picture checksum event.
               String photoHash = (String)typeManager.getUserProperty(uidUser, photoHashKey);
               String photoHashAlt = (String)typeManager.getUserProperty(uidUser, photoHashKeyAlt);
               if (photoHash == null)
               {
                  events.add(new DetailsMessage(uidUser, EIMDetailsUser.createDetailsSingle(photoHashKey, photo), 2, false));
                  events.add(new PictureChecksumMessage(uidUser, ck));
               }
               else if (null == photoHashAlt)
               {
                  // This branch compares the raw hash strings, while the branch below compares
                  // checksums built from each stored value.
                  if (!photoHash.equals(photo))
                  {
                     events.add(new DetailsMessage(uidUser, EIMDetailsUser.createDetailsSingle(photoHashKeyAlt, photo), 2, false));
                     events.add(new PictureChecksumMessage(uidUser, ck));
                  }
               }
               else
               {
                  EIMChecksum ck1 = new EIMChecksum(photoHash);
                  EIMChecksum ck2 = new EIMChecksum(photoHashAlt);
                  if (!ck1.equals(ck) && !ck2.equals(ck))
                  {
                     events.add(new DetailsMessage(uidUser, EIMDetailsUser.createDetailsSingle(photoHashKey, photo), 2, false));
                     events.add(new DetailsMessage(uidUser, EIMDetailsUser.createDetailsSingle(photoHashKeyAlt, null), 2, false));
                     events.add(new PictureChecksumMessage(uidUser, ck));
                  }
               }
            }
            catch (EIMExceptionContainer e)
            {
               // Error code 1 is ignored without logging; any other code is logged as a warning.
               if (e.getCodeError() != 1)
               {
                  EIMLogger.getInstance().traceWarnWithError(LogModule.XMPP, "Error getting resource: ", e);
               }
            }
            
            // All avatar changes go out as one composite event, so listeners receive the property
            // updates and the checksum together.
            if (!events.isEmpty())
            {
               CompositeEventMessage grouped = new CompositeEventMessage(events);
               connection.notifyListeners(grouped);
            }
         }
      }
      
      // This request is sent only when discovery is enabled and the client is not a
      // GtalkClientFactory.
      if (connection.getConnection().isDiscoveryEnabled() && !(connection instanceof GtalkClientFactory))
      {
         // Send a request to the contact and dispatch its reply
         DelayedPresence presence = new DelayedPresence();
         presence.setTo(presencePacket.getFrom());

         // The reply collector is registered before the request is sent, so the reply is routed to
         // a RequestDispatcher carrying the original presence wrapped in an UnprioritizedItem.
         connection.getConnection().collectReply(new OutgoingPacket(presence.getPacketID())).setCollector(new RequestDispatcher(connection, new UnprioritizedItem(presencePacket)));
         connection.getConnection().sendPacket(presence);
      }

      boolean shareCapable = false;
      // Sharing support is inferred from the caps ext attribute containing share-v1. A presence
      // without caps or without ext reports false.
      DelayExtension caps = (DelayExtension)presencePacket.getExtension("http://jabber.org/protocol/caps");
      if (caps != null)
      {
         String exts = caps.getValue("ext");
         if (exts != null)
            shareCapable = exts.contains("share-v1");
      }
      
      connection.onResourceChanged(presencePacket.getFrom(), shareCapable);
   }

   /**
    * An available presence uses its mode value, or the type value itself when it has no mode. Any
    * other type reaching this method is reported as unavailable and cancels file transfers with
    * that sender. ChatHelper.parsePresence then turns the chosen string into an EIMState.
    */
   private void updatePresenceStatus(PresencePacket presencePacket)
   {
      String pres = "";
      if (presencePacket.getType() == PresencePacket.PresenceType.available)
      {
         if (presencePacket.getMode() == null)
            pres = presencePacket.getType().getValue();
         else
            pres = presencePacket.getMode().getValue();
      }
      else
      {
         pres = PresencePacket.PresenceType.unavailable.getValue();
         connection.getFileTransferManager().cancelTransfersFor(presencePacket.getFrom());
      }
      
      EIMState state = ChatHelper.parsePresence(pres);

      String statusText = presencePacket.getStatus();
      // A missing status text gives a status with no message attached rather than one with an
      // empty message.
      EIMStatus status = new EIMStatus(state, statusText == null ? null : new com.zalrelix.eim.model.StatusMessage(statusText, "plain"));
      
      UidUser uidUser = connection.getFactory().createUidUser(presencePacket.getFrom());
      StatusMessage userStatus = new StatusMessage(uidUser, status);
      connection.notifyListeners(userStatus);
   }
   
   private void logSessionMessage(LogModule activatedModule, String moduleMsg)
   {
      // Warnings are prefixed with the connection's properties identifier, so each entry can be
      // attributed to its session.
      log.traceWarn(activatedModule, connection.getPropertiesIdent() + moduleMsg);
   }

   private void logMessage(LogModule activatedModule, String moduleMsg)
   {
      // Info entries carry no session prefix. Callers test the matching static flag first, so the
      // message string is built only when that logging is on.
      log.traceInfo(activatedModule, moduleMsg);
   }

   /**
    * The user is added only once. A later subscribed presence from that user then raises the
    * accept event.
    */
   public synchronized void addPendingAuthUser(String user)
   {
      if (!pendingAuthUsers.contains(user))
         pendingAuthUsers.add(user);
   }
   
   public Set<String> getPendingAuthUsers()
   {
      // Returns the live set, not a copy, so changes made by callers affect which subscribed
      // presences raise events.
      return pendingAuthUsers;
   }
   
   public void release()
   {
      // Call this only after the handler receives no more stanzas, because the presence, chat and
      // roster paths all dereference these fields.
      pendingAuthUsers = null;
      pendingPackets = null;
   }

   // Drops the first item's user from the pending list when it has no subscription
   private boolean releasePendingAuthUser(RosterPacket iq)
   {
      // Returns true when the list is empty, when the first element is not a MucItem, or when its
      // subscription is null. Returns false only when the first item has a subscription set.
      Iterator iterator = iq.getItems().iterator();
      if (iterator.hasNext())
      {
         Object next = iterator.next();
         if (next instanceof RosterPacket.MucItem)
         {
            RosterPacket.MucItem item = (RosterPacket.MucItem)next;
            if (item.getSubscriptionType() == null)
            {
               String user = item.getUser();
               if (pendingAuthUsers.contains(user))
                  pendingAuthUsers.remove(user);
               return true;
            }
            return false;
         }
      }
      return true;
   }
}
