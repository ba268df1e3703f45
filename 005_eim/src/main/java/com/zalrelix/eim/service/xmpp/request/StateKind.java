/*
 * Carries one integer kind as an auth stage and returns it unchanged from getType; the constructor
 * does not check it against the KIND constants.
 */
package com.zalrelix.eim.service.xmpp.request;

public class StateKind implements AuthStage {
    public static final int KIND_NONE = 0;
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;
    public static final int KIND_FOURTH = 4;
    public static final int KIND_FIFTH = 5;
    private int kind;

    public StateKind(int kind) {
        this.kind = kind;
    }

    public int getType() {
        return kind;
    }
}
