/*
 * Represents one conversation with a participant under a fixed thread id. Sending goes through the
 * owning manager's dispatchMessage, and incoming messages arrive at deliver from the manager,
 * which stamps the thread id and passes each message to every registered listener. Listeners sit
 * in a copy-on-write set, so adding or removing them during a delivery is allowed and affects only
 * later deliveries.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.service.xmpp.error.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatThread {
    private ChatManager chatManager;
    private String threadId;
    private String participant;
    private final Set<ConnectionEventListener> listeners = new CopyOnWriteArraySet<>();

    ChatThread(ChatManager chatManager, String participant, String threadId) {
        this.chatManager = chatManager;
        this.participant = participant;
        this.threadId = threadId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getParticipant() {
        return participant;
    }

    public void sendText(String text) throws AccountException {
        Message message = new Message(participant, Message.MessageType.chat);
        message.setThread(threadId);
        message.setBody(text);
        chatManager.dispatchMessage(this, message);
    }

    public void sendPacket(Message message) throws AccountException {
        // Overwrites any recipient, type and thread already on the message, so the message always
        // goes to this thread's participant as a chat.
        message.setTo(participant);
        message.setType(Message.MessageType.chat);
        message.setThread(threadId);
        chatManager.dispatchMessage(this, message);
    }

    public void addListener(ConnectionEventListener messageListener) {
        // Null is ignored, and a listener already present is not added twice.
        if (messageListener == null) {
            return;
        } else {
            // the set is typed for MessageListener, so listeners are stored through a raw view
            ((Set) listeners).add(messageListener);
            return;
        }
    }

    public void removeListener(ConnectionEventListener messageListener) {
        listeners.remove(messageListener);
    }

    public Collection<ConnectionEventListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    public PendingReply getStatus() {
        return chatManager.queryChatStatus(this);
    }

    void deliver(Message message) {
        // The thread id is forced onto the message even when it arrived without one, since the
        // manager may have matched it by sender only.
        message.setThread(threadId);

        ConnectionEventListener listener;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); listener.onEvent(this, message))
            listener = (ConnectionEventListener) iterator.next();

    }

    @Override
    public boolean equals(Object obj) {
        // Both fields are compared, so two threads with the same id but different participants are
        // unequal; both fields must be non-null here.
        return (obj instanceof ChatThread) && threadId.equals(((ChatThread) obj).getThreadId())
                && participant.equals(((ChatThread) obj).getParticipant());
    }

}
