/*
 * Turns buddy message packets into session events and reply packets. handle wraps the response as
 * a BuddyPacket and branches on its message type. Instant, action, status and mood messages become
 * events passed to session.send, while media and file-transfer offers are answered with
 * acceptMedia packets through session.sendPacket. Types with no branch are only logged. Each
 * branch that builds an event resolves the sender to a UidUser through the shared
 * LengthLimitValidator instance.
 */
package com.zalrelix.eim.service.handler;

import static com.zalrelix.eim.dev.EIMLogger.LogModule.MS;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.IncomingMessageEvent;
import com.zalrelix.eim.model.event.NotifyIncoming;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.StatusUpdateEvent;
import com.zalrelix.eim.service.protocol.BuddyPacket;
import com.zalrelix.eim.service.protocol.MessageType;
import com.zalrelix.eim.service.protocol.MySpacePacket;
import com.zalrelix.eim.service.protocol.ServerResponse;

import java.util.List;
import java.util.Map;

/**
 * Handles buddy message packets.
 */
class BuddyMessageHandler extends PacketHandler {

   BuddyMessageHandler(MySpaceUserSession session) {
      super(session);
   }

   @Override
   void handle(ServerResponse serverResponse) throws MySpaceProtocolException, MySpaceException {
      // A response that is not already a BuddyPacket is wrapped, so the branches below can read
      // type, sender and text the same way.
      final BuddyPacket buddyPacket = serverResponse instanceof BuddyPacket
                                     ? (BuddyPacket)serverResponse
                                     : new BuddyPacket(serverResponse);
      final MessageType type = buddyPacket.getType();
      if (type == MessageType.INSTANT_MESSAGE) {
         handleInstantMessage(buddyPacket);
      }
      else if (type == MessageType.ACTION_MESSAGE) {
         handleActionMessage(buddyPacket);
      }
      else if (type == MessageType.STATUS_MESSAGE) {
         handleStatusMessage(buddyPacket);
      }
      else if (type == MessageType.MOOD_MESSAGE) {
         handleMoodMessage(buddyPacket);
      }
      else if (type == MessageType.MEDIA_MESSAGE) {
         handleMediaMessage(buddyPacket);
      }
      else if (type == MessageType.FT_MESSAGE) {
         handleFileTransfer(buddyPacket);
      }
      else {
         EIMLogger.getInstance().traceInfo(MS, "Buddy message received: "+serverResponse);
      }
   }

   /**
    * Sends two events in this order: a NotifyIncoming with event value 2 for the sender, then the
    * IncomingMessageEvent carrying the text as a plain StatusMessage.
    */
   private void handleInstantMessage(BuddyPacket packet) {
      final com.zalrelix.eim.model.StatusMessage message = new com.zalrelix.eim.model.StatusMessage(packet.getText(), "plain");
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      final UidUser user = validator.createUidUser(packet.getFrom());
      final NotifyIncoming notify = new NotifyIncoming(2, user);
      session.send(notify);
      final IncomingMessageEvent incoming = new IncomingMessageEvent(message, user);
      session.send(incoming);
   }

   private void handleActionMessage(BuddyPacket packet) {
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      final UidUser uid = validator.createUidUser(packet.getFrom());
      // Stays 0 unless a known marker matches, so a null text or any other text sends nothing.
      // Example: "%typing%" gives 1, "%stoptyping%" gives 2, and any text starting with the zap
      // prefix gives 3.
      int eventValue = 0;
      final String value = packet.getText();
      if (value != null) {
         // This is an action-type message
         if (value.startsWith("%")) { // typing notification
            if ("%typing%".equals(value)) {
               eventValue = 1;
            }
            if ("%stoptyping%".equals(value)) {
               eventValue = 2;
            }
         }
         else if (value.startsWith("!!!ZAP_SEND!!!=RTE_BTN_ZAPS_")) {
            eventValue = 3;
         }

         if (eventValue > 0) {
            final NotifyIncoming notify = new NotifyIncoming(eventValue, uid);
            session.send(notify);
         }
      }
   }

   private void handleStatusMessage(BuddyPacket packet) {
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      final UidUser uid = validator.createUidUser(packet.getFrom());
      // The text is split on literal pipes and read as key/value pairs, with keys at odd indexes
      // and each value right after its key. Example: "|s|5|ss|Away" splits to ["", "s", "5", "ss",
      // "Away"]; index 1 matches "s", so status becomes 5 (AWAY), and index 3 is ignored. With no
      // "s" key the status stays 0, which maps to OFFLINE.
      final String[] parts = packet.getText().split("\\|");
      int status = 0;
      for (int i = 1; i < parts.length; i+=2) {
         if ("s".equals(parts[i])) {
            // A non-numeric value makes parseInt throw NumberFormatException, which leaves handle
            // without sending anything.
            status = Integer.parseInt(parts[i+1]);
         }
      }
      final StatusMessage message
         = new StatusMessage(uid, new EIMStatus(toEIMState(status)));
      session.send(message);
   }

   private void handleMoodMessage(BuddyPacket packet) throws MySpaceProtocolException {
      final String user = packet.getFrom();
      final LengthLimitValidator validator = LengthLimitValidator.getInstance();
      final UidUser uid = validator.createUidUser(user);

      // When several records carry StatusText the last one wins. The text is XML-unescaped before
      // use, and a null text is passed to StatusMessage.of unchanged.
      final List<Map<String, String>> records = ServerResponse.parseRecords(packet.getText());

      com.zalrelix.eim.model.StatusMessage message = null;
      String statusText = null;
      for (int i = 0; i < records.size(); i++) {
         final Map<String, String> record = records.get(i);
         if (record.get("StatusText") != null) {
            statusText = record.get("StatusText");
         }
      }
      if (statusText != null) {
         statusText = StringCodecUtil.unescapeXml(statusText);
      }
      message = com.zalrelix.eim.model.StatusMessage.of(statusText, "plain");
      // check if this is the status update for our own user
      if (user.equals(session.getUserName())) {
         final StatusUpdateEvent event = new StatusUpdateEvent(new EIMStatus(message));
         session.send(event);
      }
      else {
         final StatusMessage status = new StatusMessage(uid, new EIMStatus(message));
         session.send(status);
      }
   }

   private void handleMediaMessage(BuddyPacket packet) throws MySpaceProtocolException, MySpaceException {
      final String user = packet.getFrom();
      // Records here are split on "&". Only records without an "accept" key are answered, each
      // with an acceptMedia packet whose last argument is true; records that carry accept are
      // skipped, but the packet is still logged.
      final List<Map<String, String>> records = ServerResponse.parseRecordsWithSeparator(packet.getText(), "&");

      for (int i = 0; i < records.size(); i++) {
         final Map<String, String> record = records.get(i);
         final String mediaId = record.get("reqid");
         final String mediaName = record.get("filename");
         final String typeName = record.get("accept");
         if (typeName == null) {
            final MySpacePacket accept
               = session.getPacketBuilder().acceptMedia(user, mediaId, mediaName, true);
            session.sendPacket(accept);
         }
      }
      EIMLogger.getInstance().traceInfo(MS, "Media received: "+packet);
   }

   private void handleFileTransfer(BuddyPacket packet) throws MySpaceProtocolException, MySpaceException {
      final String user = packet.getFrom();
      // Unlike media offers, every record is answered here, using its TID as the id and false as
      // the last acceptMedia argument.
      final List<Map<String, String>> records = ServerResponse.parseRecordsWithSeparator(packet.getText(), "\\|");

      for (int i = 0; i < records.size(); i++) {
         final Map<String, String> record = records.get(i);
         final String mediaId = record.get("TID");
         final String mediaName = record.get("filename");
         final MySpacePacket accept
            = session.getPacketBuilder().acceptMedia(user, mediaId, mediaName, false);
         session.sendPacket(accept);
      }
      EIMLogger.getInstance().traceInfo(MS, "Media received: "+packet);
   }

   /**
    * Maps the numeric status code from handleStatusMessage. Only 0, 1, 2 and 5 are known; any
    * other code throws IllegalArgumentException out of handle, so no StatusMessage is sent.
    */
   private EIMState toEIMState(int state) {
      switch (state) {
         case 2: return EIMState.IDLE;
         case 5: return EIMState.AWAY;
         case 1: return EIMState.ONLINE;
         case 0: return EIMState.OFFLINE;
         default: throw new IllegalArgumentException("status");
      }
   }

}
