/*
 * Asks for the short info of a UIN through the meta channel and parses the reply into a map keyed
 * by detail field. Each request gets a fresh request id, and its handler returns true, so only the
 * first reply for that id is used. A reply counts as a success only when it has the short-info
 * subtype and a result byte of 0x0A. On a success, listeners hear fireDetails, then
 * onNicknameReceived, then onNicknameCompleted; on any other reply they hear onNicknameFailed with
 * the result byte.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.info;

import com.zalrelix.eim.service.icq.command.MetaCommand;
import com.zalrelix.eim.service.icq.command.MetaCommandKind;
import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;
import com.zalrelix.eim.service.oscar.client.impl.model.user.detail.UserDetailField;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.util.exception.StreamCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Asks ICQ for the short info (nickname, first and last name, email) of a UIN through the meta
 * channel.
 */
public final class NicknameService extends DetailsService {
    /** Meta subtype of the short-info request, and of its reply. */
    public static final int SHORT_INFO_REQUEST = 0x04BA;
    public static final int SHORT_INFO_REPLY = 0x0104;
    /** Result byte of a successful reply. */
    public static final int RESULT_SUCCESS = 0x0A;

    public NicknameService(final SnacProcessor processor, final long ownUin) {
        super(processor, ownUin);
    }

    public void requestNickname(final long uin) {
        final MetaCommand request = new MetaCommand(getOwnUin(), MetaCommandKind.of(SHORT_INFO_REQUEST), nextRequestId()) {
            @Override
            public void writeBody(final OutputStream data) throws IOException {
                // The request body is only the UIN that is asked about; the request header carries
                // our own UIN.
                StreamCodec.writeLong(data, uin);
            }
        };
        send(request, new ReplyHandler() {
            public boolean onReply(final MetaPacket reply) {
                onShortInfo(uin, reply);
                // Returning true unregisters the handler, so a later reply with the same id is
                // dropped.
                return true;
            }
        });
    }

    private void onShortInfo(final long uin, final MetaPacket reply) {
        final ByteBlock body = reply.getBody();
        // An empty body gives NO_REPLY (-1) as its result, which then fails the success check
        // below.
        final int result = body.getLength() > 0 ? body.get(0) & 0xff : NicknameError.NO_REPLY;
        if (SHORT_INFO_REPLY != reply.getSubtype() || RESULT_SUCCESS != result) {
            for (final UserInfoListener listener : getListeners()) {
                listener.onNicknameFailed(this, uin, new NicknameError(result));
            }
            return;
        }
        final Map<UserDetailField, Object> details = parseShortInfo(body);
        // All listeners get the generic details event first, then all get onNicknameReceived, and
        // then all get onNicknameCompleted.
        fireDetails(details, reply.getRequestId());
        for (final UserInfoListener listener : getListeners()) {
            listener.onNicknameReceived(this, uin, details);
        }
        for (final UserInfoListener listener : getListeners()) {
            listener.onNicknameCompleted(this, uin, details);
        }
    }

    /**
     * After the result byte: nickname, first name, last name and email, each a little-endian
     * 16-bit length and NUL-ended text; empty ones are left out.
     */
    static Map<UserDetailField, Object> parseShortInfo(final ByteBlock body) {
        final Map<UserDetailField, Object> details = new EnumMap<UserDetailField, Object>(UserDetailField.class);
        final UserDetailField[] fields = {UserDetailField.NICK_NAME, UserDetailField.FIRST_NAME, UserDetailField.LAST_NAME, UserDetailField.EMAIL};
        // Starts at 1, just past the result byte.
        int pos = 1;
        for (final UserDetailField field : fields) {
            // Parsing stops at the first field whose length or text runs past the body; the fields
            // read before it are kept.
            if (pos + 2 > body.getLength()) {
                break;
            }
            // Little-endian: the bytes 0x05 0x00 give a length of 5.
            final int length = (body.get(pos) & 0xff) | ((body.get(pos + 1) & 0xff) << 8);
            if (pos + 2 + length > body.getLength()) {
                break;
            }
            int end = length;
            // Trailing NUL bytes are cut off: "Bob" followed by NUL has length 4 and end 3.
            while (end > 0 && 0 == body.get(pos + 2 + end - 1)) {
                end--;
            }
            final String value = new String(body.subBlock(pos + 2, end).toByteArray(), StandardCharsets.UTF_8);
            // An empty value is not put in the map, but pos still moves past it; a first name of
            // length 1 that holds only a NUL moves pos by 3 and adds nothing.
            if (value.length() > 0) {
                details.put(field, value);
            }
            pos += 2 + length;
        }
        return details;
    }
}
