package com.zalrelix.eim.model.transfer;

import com.zalrelix.eim.model.UidUser;

/**
 * Names one file transfer session: the remote user, the token the service gave the session and
 * whether the files come in. Keys are equal when all three are.
 */
public final class TransferKey {
    private final UidUser user;
    private final String token;
    private final boolean incoming;

    public TransferKey(UidUser user, String token, boolean incoming) {
        if (null == user) {
            throw new NullPointerException("user");
        }
        if (null == token) {
            throw new NullPointerException("token");
        }
        this.user = user;
        this.token = token;
        this.incoming = incoming;
    }

    public UidUser getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }

    public boolean isIncoming() {
        return incoming;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TransferKey)) {
            return false;
        }
        final TransferKey key = (TransferKey) o;
        return incoming == key.incoming && token.equals(key.token) && user.equals(key.user);
    }

    @Override
    public int hashCode() {
        return (31 * user.hashCode() + token.hashCode()) * 2 + (incoming ? 1 : 0);
    }

    @Override
    public String toString() {
        return (incoming ? "<- " : "-> ") + user + " [" + token + ']';
    }
}
