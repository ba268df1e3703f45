/*
 * Reads the unread-mail count from a mail-check update. The data starts with 26 bytes of cookies,
 * then a 16-bit TLV count at offset 26, then TLVs from offset 28, all big-endian. The count
 * defaults to 0 and the raw data is kept for writeData.
 */
package com.zalrelix.eim.service.oscar.protocol.cmd.mailcheck;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The mail-box state the mail-check server sends: a fixed block of cookies, then a counted TLV
 * chain that holds the number of unread mails.
 */
public final class MailUpdateCommand extends SnacCommand {
    /** Length of the cookies in front of the TLV count. */
    private static final int COOKIES_LENGTH = 26;
    private static final int TLV_UNREAD_COUNT = 0x0080;

    private final ByteBlock data;
    private final int unreadCount;

    public MailUpdateCommand(final SnacPacket packet) {
        super(MailCheckCommands.FAMILY, MailCheckCommands.CMD_UPDATE);
        data = packet.getData();
        int count = 0;
        // Position 28 is the first byte after the cookies and the count.
        int pos = COOKIES_LENGTH + 2;
        // With fewer than 28 bytes the count is taken as 0 and the loop is skipped.
        final int tlvs = data.getLength() >= pos ? readShort(data, COOKIES_LENGTH) : 0;
        for (int i = 0; i < tlvs && pos + 4 <= data.getLength(); i++) {
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            pos += 4;
            // For example, at pos 40 with length 10 and 45 bytes of data, 50 > 45, so the walk
            // stops and keeps what it found.
            if (pos + length > data.getLength()) {
                break;
            }
            if (TLV_UNREAD_COUNT == type && length >= 2) {
                // A later 0x0080 TLV overwrites an earlier one; one shorter than two bytes is
                // skipped.
                count = readShort(data, pos);
            }
            pos += length;
        }
        unreadCount = count;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        data.write(out);
    }

    @Override
    public String toString() {
        return "MailUpdateCommand: unread=" + unreadCount;
    }

    private static int readShort(final ByteBlock block, final int offset) {
        return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
    }
}
