/*
 * Holds one offline message that OfflineMessagesRequest.readResponse decoded from a meta chunk.
 * The time comes from the chunk's UTC fields, and trailing zero bytes are already stripped from
 * the text.
 */
package com.zalrelix.eim.service.oscar.protocol.snaccmd.offline;

import com.zalrelix.eim.model.event.Command;

import java.util.Date;

/**
 * A message the server kept while the account was offline.
 */
public final class OfflineMessage extends Command {
    private final long senderUin;
    private final Date sent;
    private final int messageType;
    private final String text;

    public OfflineMessage(final long senderUin, final Date sent, final int messageType, final String text) {
        this.senderUin = senderUin;
        this.sent = sent;
        this.messageType = messageType;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "OfflineMessage: from=" + senderUin + ", sent=" + sent + ", type=" + messageType + ", text=" + text;
    }
}
