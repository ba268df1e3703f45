package com.zalrelix.eim.service.oscar.client.net.snac.services.details;

/**
 * A request for the short or the full info of a user.
 */
public final class InfoRequest {
    private final long uin;
    private final boolean full;

    InfoRequest(final long uin, final boolean full) {
        this.uin = uin;
        this.full = full;
    }

    public long getUin() {
        return uin;
    }

    public boolean isFull() {
        return full;
    }

    @Override
    public String toString() {
        return "InfoRequest: uin=" + uin + (full ? ", full" : ", short");
    }
}
