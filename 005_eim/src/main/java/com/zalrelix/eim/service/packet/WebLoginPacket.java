/*
 * Builds the AUTH_LOGIN action with WEBLOGIN status. It packs the user uid, the Y and T cookies
 * from a CookieJar, an avatar string, a timestamp and a crumb into one payload before the super
 * call.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public class WebLoginPacket extends ActionPacket {

    WebLoginPacket(final long sequence, final long ts, final String crumb, final UserUid uid, final CookieJar cookies, final String avatar) {
        super(sequence, MessageType.AUTH_LOGIN, PresenceState.WEBLOGIN, WebLoginPacket.buildPayload(uid, ts, crumb, cookies, avatar));
    }

    private static final YimPacket.PacketPairs buildPayload(final UserUid uid, final long ts, final String crumb, final CookieJar cookies,
        final String avatar) {

        final YimPacket.PacketPairs arr = YimPacket.createPairList(7);
        arr.addUidPair(1, uid);

        arr.addUidPair(0, uid);

        // The Y and T cookies are each optional, so a missing one just leaves its key out. Each is
        // sent as value plus path and domain through toValueString, without its name.
        Cookie cookie = cookies.getCookie(CookieJar.COOKIE_Y);

        if (null != cookie) {
            arr.addPair(277, CookieJar.toValueString(cookie));
        }

        cookie = cookies.getCookie(CookieJar.COOKIE_T);
        if (null != cookie) {
            arr.addPair(278, CookieJar.toValueString(cookie));
        }

        arr.addPair(307, avatar);

        arr.addLongPair(244, ts);

        arr.addUidPair(2, uid);

        arr.addIntPair(2, 1);

        arr.addPair(98, "us");

        arr.addPair(135, crumb);

        return arr;
    }
}
