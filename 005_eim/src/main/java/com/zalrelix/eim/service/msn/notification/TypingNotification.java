package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.service.messenger.notification.NotificationMessage;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.request.MessageCommand;
import com.zalrelix.eim.service.msn.command.request.UserMessageCommand;

import java.nio.charset.StandardCharsets;

/**
 * Tells a contact that the user is typing (text/x-msmsgscontrol with a TypingUser header).
 */
public class TypingNotification extends NotificationMessage {

    private String loginName;

    public TypingNotification() {
        setContentType("text/x-msmsgscontrol");
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * The typing user is a MIME header; the body is empty.
     */
    @Override
    public String toString() {
        return "MIME-Version: 1.0\r\nContent-Type: " + getContentType() + "\r\nTypingUser: " + loginName + "\r\n\r\n\r\n";
    }

    /**
     * Sent in a switchboard as an unacknowledged MSG.
     */
    @Override
    public MessageCommand[] buildRequests(RequestQueue queue) {
        MessageCommand request = new MessageCommand(queue);
        request.setType(MessageCommand.USER);
        request.setPayload(toString());
        return new MessageCommand[] {request};
    }

    /**
     * Sent to a contact of another network (UUM) on the notification connection.
     *
     * @param networkType the contact's network, as ProtocolMapper.typeFromService gives it
     */
    public UserMessageCommand[] buildCommands(RequestQueue queue, String address, int networkType) {
        UserMessageCommand command = new UserMessageCommand(queue);
        command.setRecipient(address);
        command.setKind(networkType);
        command.setFormat(UserMessageCommand.TWO);
        command.setContent(toString().getBytes(StandardCharsets.UTF_8));
        return new UserMessageCommand[] {command};
    }
}
