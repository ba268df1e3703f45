package com.zalrelix.eim.service.session;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.model.UidUser;

/**
 * Yahoo! user id: the user name plus the protocol it lives on. A YIM user is stored under its
 * plain name; any other protocol gets '/' and the protocol uid appended, e.g. "bob@live.com/MSN".
 */
public final class UserUid extends UidUser {

    private static final char SEPARATOR = '/';
    private final String username;
    private final EIMUidService protocol;

    private UserUid(String username, EIMUidService protocol) {
        super(protocol == EIMUidService.YIM ? username : (username + SEPARATOR + protocol.getUid()));
        this.username = username;
        this.protocol = protocol;
    }

    /**
     * The name without the protocol suffix, as it is sent on the wire.
     */
    public String getUsername() {
        return username;
    }

    public EIMUidService getProtocol() {
        return protocol;
    }

    /**
     * Only a last '/' that is neither first nor last and is followed by a known protocol uid is
     * taken as the protocol suffix. A given protocol must agree with such a suffix; without
     * either the user is a YIM user.
     */
    private static UserUid parse(String name, EIMUidService expected) {
        if (null == name) {
            throw new NullPointerException("name");
        }
        String username = name;
        EIMUidService suffix = null;
        final int i = name.lastIndexOf(SEPARATOR);
        if (i > 0 && i < name.length() - 1) {
            suffix = EIMUidService.fromUidString(name.substring(i + 1));
            if (null != suffix) {
                username = name.substring(0, i);
            }
        }
        final EIMUidService protocol;
        if (null == expected) {
            protocol = (null != suffix) ? suffix : EIMUidService.YIM;
        } else {
            if (null != suffix && suffix != expected) {
                throw new IllegalArgumentException("Specified protocol " + suffix + " differs from expected " + expected + " for user '" + name + '\'');
            }
            protocol = expected;
        }
        return new UserUid(username, protocol);
    }

    public static UserUid fromString(String name) {
        return parse(name, null);
    }

    public static UserUid fromStringWithProtocol(String name, EIMUidService protocol) {
        if (null == protocol) {
            throw new NullPointerException("protocol");
        }
        return parse(name, protocol);
    }
}
