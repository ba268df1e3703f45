/*
 * Sends instant messages and typing notices through a SnacProcessor, and turns received ones into
 * events on per-buddy conversations. The constructor registers the manager as a packet listener,
 * so every packet of the processor reaches onSnacPacket. There, only family 0x04 is kept, parsed
 * with IcbmCodec and fired on the buddy's Conversation, which is created if needed. Conversations
 * sit in a map keyed by screen name and guarded by the manager's lock, and a closed one removes
 * itself through forget.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.snac.factory.SnacRequestSentEvent;
import com.zalrelix.eim.service.snac.factory.SnacRequestTimeoutEvent;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends and receives instant messages and typing notifications, keeping one conversation a
 * buddy. The first message or notification from a buddy starts the conversation.
 */
public final class ConversationManager implements SnacProcessor.PacketListener {
    private final SnacProcessor processor;
    /**
     * One entry per buddy; it is read and changed only while holding this manager's lock.
     */
    private final Map<ScreenName, Conversation> conversations = new HashMap<ScreenName, Conversation>();
    private final CopyOnWriteArrayList<ConversationManagerListener> listeners = new CopyOnWriteArrayList<ConversationManagerListener>();
    /**
     * Source of the random 8-byte cookie that each sent message carries.
     */
    private final SecureRandom random = new SecureRandom();

    public ConversationManager(final SnacProcessor processor) {
        this.processor = processor;
        processor.addPacketListener(this);
    }

    public SnacProcessor getProcessor() {
        return processor;
    }

    /**
     * Null until the session calls setRequestSender; volatile, so the value set on one thread is
     * seen on the others.
     */
    private volatile RequestSender requestSender;

    /** Set by the session, which knows the account's UIN. */
    public void setRequestSender(final RequestSender sender) {
        requestSender = sender;
    }

    /** Sends requests answered by several replies, such as the offline messages. */
    public RequestSender getRequestSender() {
        return requestSender;
    }

    public void addListener(final ConversationManagerListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final ConversationManagerListener listener) {
        listeners.remove(listener);
    }

    /** The conversation with the buddy, started when there is none. */
    public Conversation getConversation(final ScreenName buddy) {
        final Conversation conversation;
        // The lookup and the insert happen under one lock, so two threads asking for the same new
        // buddy get the same Conversation and conversationStarted fires once.
        synchronized (this) {
            final Conversation known = conversations.get(buddy);
            if (null != known) {
                return known;
            }
            conversation = new Conversation(this, buddy);
            conversations.put(buddy, conversation);
        }
        // Listeners are told after the lock is released, so their callbacks do not run while it is
        // held.
        for (final ConversationManagerListener listener : listeners) {
            listener.conversationStarted(this, conversation);
        }
        return conversation;
    }

    synchronized void forget(final Conversation conversation) {
        // Removes the entry only if it still maps to this conversation, so closing an old
        // conversation never drops a newer one for the same buddy.
        if (conversations.get(conversation.getBuddy()) == conversation) {
            conversations.remove(conversation.getBuddy());
        }
    }

    /**
     * Wraps bytes that are already encoded as a family 0x04 command of the given subtype;
     * writeData writes them unchanged.
     */
    private static SnacCommand command(final int subtype, final byte[] data) {
        return new SnacCommand(IcbmCodec.FAMILY, subtype) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                out.write(data);
            }
        };
    }

    /**
     * Sends the message; when the server answers with an error, the listeners are told of the
     * message and the error code.
     */
    public void sendMessage(final ScreenName buddy, final ImMessage message) {
        // A message of any other ImMessage type is copied into a SimpleMessage with its text,
        // format and auto-response flag, and with storeOffline false.
        final SimpleMessage simple = (message instanceof SimpleMessage) ? (SimpleMessage) message
                : new SimpleMessage(message.getText(), message.getFormat(), message.isAutoResponse(), false);
        final byte[] cookie = new byte[8];
        random.nextBytes(cookie);
        processor.sendRequest(new Request(command(IcbmCodec.SEND, IcbmCodec.encodeMessage(cookie, buddy.getFormatted(), simple)),
                new Request.Listener() {
                    public void onSent(final SnacRequestSentEvent event) {
                    }

                    public void onResponse(final SnacResponseEvent event) {
                        final SnacPacket packet = event.getSnacPacket();
                        if (IcbmCodec.FAMILY == packet.getFamily() && IcbmCodec.ERROR == packet.getSubtype()) {
                            // The error code is the first two data bytes read big-endian: bytes
                            // 0x00 0x04 give 4, and fewer than two bytes give -1. Listeners
                            // receive the message as it was passed in, not its SimpleMessage copy.
                            final int code = packet.getData().getLength() >= 2
                                    ? ((packet.getData().get(0) & 0xff) << 8) | (packet.getData().get(1) & 0xff) : -1;
                            for (final ConversationManagerListener listener : listeners) {
                                listener.messageFailed(ConversationManager.this, message, Collections.singleton(code));
                            }
                        }
                    }

                    public void onTimeout(final SnacRequestTimeoutEvent event) {
                    }
                }));
    }

    public void sendTyping(final ScreenName buddy, final TypingState state) {
        // Typing notices are sent with no listener, so any reply or error for them is not looked
        // at.
        processor.sendRequest(new Request(command(IcbmCodec.TYPING, IcbmCodec.encodeTyping(buddy.getFormatted(), state)), null));
    }

    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        if (IcbmCodec.FAMILY != packet.getFamily()) {
            return;
        }
        final Date now = new Date();
        if (IcbmCodec.RECEIVE == packet.getSubtype()) {
            final IcbmCodec.Incoming incoming = IcbmCodec.parseMessage(packet.getData(), now);
            if (null != incoming) {
                // Listeners hear what the message says of its sender before the message event is
                // fired on the conversation.
                for (final ConversationManagerListener listener : listeners) {
                    listener.buddyInfoUpdated(this, incoming.from, incoming.info);
                }
                getConversation(incoming.from).fire(new MessageEvent(incoming.from, incoming.date, incoming.message));
            }
        } else if (IcbmCodec.TYPING == packet.getSubtype()) {
            // A typing notice also takes the arrival time. An unknown state code or data that is
            // too short yields null, and the notice is dropped.
            final TypingEvent typing = IcbmCodec.parseTyping(packet.getData(), now);
            if (null != typing) {
                getConversation(typing.getFrom()).fire(typing);
            }
        }
    }
}
