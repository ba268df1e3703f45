/*
 * Parses a location user-info reply. read takes the user info block from offset 0, then walks the
 * big-endian type/length TLVs after it. Only types 0x0002 and 0x0004 are kept, as UTF-8 text. A
 * repeated type keeps its last value, and a type that never appears stays null.
 */
package com.zalrelix.eim.service.oscar.protocol.snaccmd;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.nio.charset.StandardCharsets;

/**
 * A user info reply of the location family (0x0002, subtype 0x0006): the user info block, then
 * TLVs of which 0x0002 holds the profile and 0x0004 the away message.
 */
public final class ServiceResult {
    public static final int TLV_PROFILE = 0x0002;
    public static final int TLV_AWAY_MESSAGE = 0x0004;

    private final UserInfoBlock userInfo;
    private final String profile;
    private final String awayMessage;

    public ServiceResult(final UserInfoBlock userInfo, final String profile, final String awayMessage) {
        this.userInfo = userInfo;
        this.profile = profile;
        this.awayMessage = awayMessage;
    }

    /**
     * @throws IllegalArgumentException when the reply is cut short
     */
    public static ServiceResult read(final ByteBlock data) {
        final UserInfoBlock info = UserInfoBlock.read(data, 0);
        String profile = null;
        String away = null;
        // The TLVs start where the user info block ends.
        int pos = info.getEnd();
        while (pos + 4 <= data.getLength()) {
            final int type = ((data.get(pos) & 0xff) << 8) | (data.get(pos + 1) & 0xff);
            final int length = ((data.get(pos + 2) & 0xff) << 8) | (data.get(pos + 3) & 0xff);
            pos += 4;
            // For example, at pos 60 with length 30 and 80 bytes of data, 90 > 80, so the walk
            // stops and keeps the texts read so far.
            if (pos + length > data.getLength()) {
                break;
            }
            // Each TLV is decoded before its type is checked. Malformed UTF-8 becomes replacement
            // characters rather than an exception.
            final String text = new String(data.subBlock(pos, length).toByteArray(), StandardCharsets.UTF_8);
            if (TLV_PROFILE == type) {
                profile = text;
            } else if (TLV_AWAY_MESSAGE == type) {
                away = text;
            }
            pos += length;
        }
        return new ServiceResult(info, profile, away);
    }

    public UserInfoBlock getUserInfo() {
        return userInfo;
    }

    public String getProfile() {
        return profile;
    }

    @Override
    public String toString() {
        // Only whether the profile and the away message are present is printed, not their text.
        return "ServiceResult: " + userInfo.getScreenName() + ", profile=" + (null != profile) + ", away=" + (null != awayMessage);
    }
}
