/*
 * Keeps one-to-one chat threads for a connection and routes messages between them and the
 * connection. Incoming chat-style messages are matched to a thread by thread id, else by the
 * sender's bare address, and a new thread is created when neither matches; that thread then hands
 * the message to its listeners. Threads are indexed in two maps, one by thread id and one by
 * participant, and each new thread is announced to the manager listeners along with whether it was
 * opened here. Outgoing messages from a thread come back through dispatchMessage, which runs
 * interceptors, fills a missing sender and sends.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.chat.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.FromFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.ThreadFilter;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.util.FormUtils;
import org.apache.commons.collections.map.ReferenceMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatManager {
    /**
     * The random prefix is static, so every manager in the process shares it; with the counter it
     * yields ids of the form prefix followed by 0, 1, 2 and so on.
     */
    private static String idPrefix = FormUtils.randomString(5);
    private static long idCounter = 0L;
    private Map<String, ChatThread> chatsByThread;
    private Map<String, ChatThread> chatsByParticipant;
    private Set<ConnectionStateListener> listeners;
    private Map<PacketInterceptor, PacketFilter> interceptors;
    private AbstractXmppConnection connection;

    /**
     * Synchronized because the counter is static and shared by all managers; it reads and then
     * bumps, so the first id ends in 0 and the next in 1.
     */
    private static synchronized String nextThreadId() {
        StringBuilder id = new StringBuilder();
        StringBuilder withPrefix = id.append(idPrefix);
        long current = idCounter;
        idCounter = 1L + current;
        return withPrefix.append(Long.toString(current)).toString();
    }

    ChatManager(AbstractXmppConnection connection) {
        // ReferenceMap(0, 2) holds keys hard and values weak, so a thread stays indexed only while
        // something else still references it.
        chatsByThread = new ReferenceMap(0, 2);
        chatsByParticipant = new ReferenceMap(0, 2);
        listeners = new CopyOnWriteArraySet<>();
        interceptors = new WeakHashMap<>();
        this.connection = connection;
        PacketFilter filter = new PacketFilter() {

            public boolean accept(Stanza packet) {
                // Only Message stanzas pass, and the groupchat and headline types are excluded.
                if (packet instanceof Message) {
                    Message.MessageType messageType = ((Message) packet).getType();
                    return messageType != Message.MessageType.groupchat && messageType != Message.MessageType.headline;
                }
                return false;
            }

        };
        connection.addPacketListener(new PacketListener() {
            public void onPacket(Stanza packet) {
                // The cast relies on the filter below, which admits only Message stanzas.
                Message message = (Message) packet;
                ChatThread chat = null;
                // Without a thread id, the sender's bare address is the only key; with one, the
                // thread map is tried first and the participant map is the fallback, so a message
                // carrying an unknown thread still joins an existing conversation with that
                // sender.
                if (message.getThread() == null) {
                    chat = ChatManager.this.getChatByParticipant(FormUtils.parseBareAddress(message.getFrom()));
                } else {
                    chat = ChatManager.this.getChatByThread(message.getThread());
                    if (chat == null)
                        chat = ChatManager.this.getChatByParticipant(FormUtils.parseBareAddress(message.getFrom()));
                }
                if (chat == null)
                    chat = ChatManager.this.createChatForMessage(message);
                ChatManager.this.processMessage(chat, message);
            }
        }, filter);
    }

    public ChatThread createChat(String participant, ConnectionEventListener messageListener) {
        String threadId = null;
        // Loops because a generated id may already be taken by a thread id that arrived in a
        // remote message, and createChatWithThreadId would otherwise throw.
        do
            threadId = nextThreadId();
        while (chatsByThread.get(threadId) != null);
        return createChatWithThreadId(participant, threadId, messageListener);
    }

    public ChatThread createChatWithThreadId(String participant, String threadId, ConnectionEventListener messageListener) {
        // A null id is replaced by a generated one, which is still checked below but is not
        // retried on a clash.
        if (threadId == null)
            threadId = nextThreadId();
        if (chatsByThread.get(threadId) != null)
            throw new IllegalArgumentException("ThreadID is already used");
        // true marks the thread as opened here rather than by an incoming message.
        ChatThread chat = createChatInternal(participant, threadId, true);
        chat.addListener(messageListener);
        return chat;
    }

    private ChatThread createChatInternal(String participant, String threadId, boolean createdLocally) {
        ChatThread chat = new ChatThread(this, participant, threadId);
        ((Map) chatsByThread).put(threadId, chat);
        ((Map) chatsByParticipant).put(participant, chat);
        ConnectionStateListener chatManagerListener;
        // Iterates a copy-on-write snapshot, so listeners added or removed during notification do
        // not change this round.
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); chatManagerListener.onStateChanged(chat, createdLocally))
            chatManagerListener = (ConnectionStateListener) iterator.next();

        return chat;
    }

    private ChatThread createChatForMessage(Message message) {
        String threadId = message.getThread();
        if (threadId == null)
            threadId = nextThreadId();
        // The participant is the full sender address as received, not the bare form used for
        // lookups.
        return createChatInternal(message.getFrom(), threadId, false);
    }

    private ChatThread getChatByParticipant(String participant) {
        return chatsByParticipant.get(participant);
    }

    public ChatThread getChatByThread(String threadId) {
        return chatsByThread.get(threadId);
    }

    public void addChatManagerListener(ConnectionStateListener connectionStateListener) {
        ((Set) listeners).add(connectionStateListener);
    }

    public void removeChatManagerListener(ConnectionStateListener connectionStateListener) {
        listeners.remove(connectionStateListener);
    }

    public Collection<ConnectionStateListener> getChatManagerListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    private void processMessage(ChatThread chat, Message message) {
        chat.deliver(message);
    }

    void dispatchMessage(ChatThread chat, Message message) {
        // an interceptor only sees the message when it has a filter that accepts it
        for (Map.Entry entry : interceptors.entrySet()) {
            PacketFilter filter = (PacketFilter) entry.getValue();
            if (filter != null && filter.accept(message))
                ((PacketInterceptor) entry.getKey()).onPacket(message);
        }

        // Interceptors run before this step, so they see a null sender on messages that lacked
        // one.
        if (message.getFrom() == null)
            message.setFrom(connection.getUser());
        connection.sendPacket(message);
    }

    PendingReply queryChatStatus(ChatThread chat) {
        // The collector matches only stanzas that carry this thread id and also come from the
        // participant.
        return connection.collectReply(new AndFilter(new ThreadFilter(chat.getThreadId()), new FromFilter(chat.getParticipant())));
    }

    public void addPacketInterceptor(PacketInterceptor interceptor) {
        addInterceptorWithFilter(interceptor, null);
    }

    public void addInterceptorWithFilter(PacketInterceptor interceptor, PacketFilter packetFilter) {
        // Null interceptors are ignored; the map is weak-keyed, so an interceptor drops out once
        // nothing else holds it, and adding it again replaces its filter.
        if (interceptor == null)
            return;
        else {
            ((Map) interceptors).put(interceptor, packetFilter);
            return;
        }
    }

}
