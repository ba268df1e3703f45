package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.Message;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.util.EIMManagerDate;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Immutable Message packet received from the messaging service provider.
 */
public final class MessagePacket extends SessionEvent {
    /**
     * One packet may carry several messages, one per sender pair. This list is filled only by the
     * constructor.
     */
    private final List<Message> messages;
    /**
     * Only the picture share type seen after the last sender pair survives, because each new
     * sender resets it.
     */
    private int pictureShareType;
    /**
     * Special text used by provider's servers for buzzing the receiver.
     */
    final static String DING_TEXT = "<ding>";

    MessagePacket(InboundPacket packetIn, IdentityManager identityManager) {
        super(PacketType.Message, packetIn);

        String senderText = null;
        String receiverText = null;
        String textMessage = null;
        long epochUTC = 0;                            // UTC epoch seconds from server
        boolean encodeUTF8 = true;
        int typePictureShare = -1;
        // Every message in the packet gets the same mobile flag, taken from the packet state.
        boolean isSentFromMobile = getState() == PresenceState.NOTINOFFICE;
        // Throws IllegalArgumentException for any action besides MESSAGE, SYSMESSAGE and GAMEMSG,
        // so only construct this for supported actions.
        Message.MessageType kind = toActionKind(packetIn.getAction());
        String message_id = null;
        int returnCode = identityManager.getFallbackProtocolCode();
        int index = 0;

        Enumeration pairs = packetIn.getPairs();
        messages = new LinkedList<Message>();

        // Values up to the next sender pair belong to the current sender. Values seen before the
        // first sender pair are not reset, so they apply to the first message.
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            // process pairs
            switch( pair.getKey() ) {
                case 15:
                    epochUTC = pair.getLongValueOr(0L);
                    break;
                case 4:    // For each sender create a message...
                    // New sender found: build the pending message and reset the per-message values.
                    if (null != senderText) {
                        Message mess = buildMessage(identityManager, senderText, returnCode, receiverText, textMessage,
                                encodeUTF8, epochUTC, kind, isSentFromMobile, message_id, index);
                        // A null result means a participant could not be resolved or the build
                        // failed. That group is dropped and the next sender is still processed.
                        if (null != mess) {
                            messages.add(mess);
                        }
                        receiverText = null;
                        textMessage = null;
                        epochUTC = 0;              //utc
                        typePictureShare = -1;
                        encodeUTF8 = true;
                        returnCode = identityManager.getFallbackProtocolCode();
                        message_id = null;
                        index = 0;
                    }
                    senderText = pair.getValue();
                    break;
                case 5:
                    receiverText = pair.getValue();
                    break;
                case 14:
                case 16:
                    textMessage = pair.getValue();
                    break;
                case 97:
                    encodeUTF8 = pair.getBooleanValueOr(true);
                    break;
                case 206:
                    typePictureShare = pair.getIntValueOr(-1);
                    break;
                case 429:
                    message_id = pair.getValue();
                    break;
                case 241:
                    returnCode = pair.getIntValueOr(returnCode);
                    break;
                case 450:
                    index = pair.getIntValueOr(0);
                    break;
                case 31:    // ignored
                    break;
                default:
                    if( logParseUnused ) logUnused(pair);
                    break;
            }
        }

        // Flushes the last pending message. Without this step the final sender's message would be
        // lost.
        if (null != senderText) {
            Message mess = buildMessage(identityManager, senderText, returnCode, receiverText, textMessage, encodeUTF8,
                    epochUTC, kind, isSentFromMobile, message_id, index);
            if (null != mess) {
                messages.add(mess);
            }
        }
        pictureShareType = typePictureShare;
    }

    /**
     * Builds a message.
     *
     * @param sender_username   sender as received in the packet
     * @param yahoo_code        entry protocol code
     * @param receiver_username receiver as received in the packet
     * @param message_text      message text
     * @param encodeUTF8        true if needs to encode message in UTF8
     * @param epochUTC          time in UTC seconds for the epoch which the message was sent, 0 for now
     * @return the message, or null when either participant cannot be resolved or the message cannot be built
     */
    private static final Message buildMessage(IdentityManager identityManager, String sender_username,
                                              int yahoo_code, String receiver_username, String message_text,
                                              boolean encodeUTF8, long epochUTC, Message.MessageType kind,
                                              boolean isSentFromMobile, String message_id,
                                              int index) {
        Message message = null;
        try {
            message_text = checkTextEncoding(message_text, encodeUTF8);
            // The match ignores case, so "<DING>" is also a buzz.
            if (message_text.equalsIgnoreCase(DING_TEXT)) {
                // empty buzz text
                message_text = "";
                kind = Message.MessageType.BUZZ;
            }
            Date time;
            if (0 != epochUTC) {
                // Converts seconds to milliseconds: 1,500,000,000 s becomes 1,500,000,000,000 ms.
                // epochUTC is a long, so the product does not overflow.
                time = EIMManagerDate.getInstance().getLocal(new Date(epochUTC * 1000));
            } else {
                time = EIMManagerDate.getInstance().getNow();
            }
            UserUid uid_sender = identityManager.parseUidOrDefault(sender_username, yahoo_code, null);
            UserUid uid_receiver = identityManager.parseOwnerUidOr(receiver_username, (UserUid) null);

            if (null != uid_sender && null != uid_receiver) {
                // A negative index is clamped to 0 with a warning instead of rejecting the
                // message.
                if (index < 0) {
                    if (logParse)
                        log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Invalid index attempt " + index + " '" + message_text + "' " + "from " + sender_username);
                    index = 0;
                }
                message = new Message(uid_sender, uid_receiver, message_text, time, kind, isSentFromMobile, message_id, index);
            }
        } catch (RuntimeException e) {
            log.traceErrError(EIMLogger.LogModule.YIM_PROTO, e);
        }
        return message;
    }

    /**
     * Checks if the packet refers to an instant message action
     * @param action packet action as received in the transport packet
     * @return <b>true</b> for instant, system and game messages
     */
    @Override
    final boolean isSupportedAction(MessageType action) {
        return MessageType.MESSAGE == action || MessageType.SYSMESSAGE == action || MessageType.GAMEMSG == action;
    }

    /**
     * @param action packet action as received in the transport packet
     * @return internal message action kind
     * @throws java.lang.IllegalArgumentException for unsupported action, which should be checked with
     * {@link #isSupportedAction(com.zalrelix.eim.service.session.MessageType)}
     */
    final private static Message.MessageType toActionKind(MessageType action) {
        Message.MessageType kind;

        switch (action) {
            case MESSAGE:
                kind = Message.MessageType.INSTANCE;
                break;
            case SYSMESSAGE:
                kind = Message.MessageType.SYSTEM;
                break;
            case GAMEMSG:
                kind = Message.MessageType.GAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid action: " + action);
        }
        return kind;
    }

    public final boolean isNotInOffice() {
        return getState() == PresenceState.NOTINOFFICE;
    }

    public final List<Message> getMessages()
    {
        return messages;
    }

    public final int getPictureShareType ()
    {
        return pictureShareType;
    }


    @Override
    public final String toString() {
        return super.toString() + "\n" + "typePictureShare=" + pictureShareType + DbgEx.toString("listMessage=", messages, 0);
    }
}
