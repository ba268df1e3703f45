package com.zalrelix.eim.service.msn.notification;

import com.zalrelix.eim.service.messenger.notification.NotificationMessage;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.request.MessageCommand;
import com.zalrelix.eim.service.msn.command.request.UserMessageCommand;

import java.nio.charset.StandardCharsets;

/**
 * A datacast to a contact (text/x-msnmsgr-datacast); type 1 is a nudge.
 */
public class NudgeNotification extends NotificationMessage {

    public NudgeNotification() {
        setContentType("text/x-msnmsgr-datacast");
    }

    public void setType(int type) {
        headers.setIntHeader("ID", type);
    }

    /**
     * Sent in a switchboard as a MSG acknowledged only on failure.
     */
    @Override
    public MessageCommand[] buildRequests(RequestQueue queue) {
        MessageCommand request = new MessageCommand(queue);
        request.setType(MessageCommand.NOTIFICATION);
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
        command.setFormat(UserMessageCommand.THREE);
        command.setContent(toString().getBytes(StandardCharsets.UTF_8));
        return new UserMessageCommand[] {command};
    }
}
