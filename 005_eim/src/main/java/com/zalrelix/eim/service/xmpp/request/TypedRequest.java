/*
 * Pairs a vCard packet with an integer type and a string payload as an auth stage, with an
 * optional action attached.
 */
package com.zalrelix.eim.service.xmpp.request;

import com.zalrelix.eim.model.event.Action;
import com.zalrelix.eim.service.xmpp.chat.extension.vcard.VCardPacket;

public class TypedRequest implements AuthStage {
    public static final int TYPE_BASIC = 1;
    public static final int TYPE_EXTENDED = 2;
    private VCardPacket target;
    private int type;
    private String payload;
    private Action extra;

    /**
     * Leaves the action null, so getExtra returns null for requests built this way.
     */
    public TypedRequest(VCardPacket target, int type, String payload) {
        this.target = target;
        this.type = type;
        this.payload = payload;
    }

    public TypedRequest(VCardPacket target, int type, String payload, Action extra) {
        this.target = target;
        this.type = type;
        this.payload = payload;
        this.extra = extra;
    }

    public VCardPacket getTarget() {
        return target;
    }

    public int getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    public Action getExtra() {
        return extra;
    }

}
