package com.zalrelix.eim.service.oscar.client.net.snac.services.details;

/**
 * A meta reply that did not carry the success result: its subtype and result byte.
 */
public final class DetailsError {
    private final int replySubtype;
    private final int result;

    public DetailsError(final int replySubtype, final int result) {
        this.replySubtype = replySubtype;
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "DetailsError: reply=0x" + Integer.toHexString(replySubtype) + ", result=0x" + Integer.toHexString(result);
    }
}
