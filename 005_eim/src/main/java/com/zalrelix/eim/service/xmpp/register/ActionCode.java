/*
 * Wraps one immutable action number as an AuthStage; the constants name its two known values, form
 * (0) and finish (1).
 */
package com.zalrelix.eim.service.xmpp.register;

import com.zalrelix.eim.service.xmpp.request.AuthStage;

public class ActionCode implements AuthStage {
    public static final int ACTION_FORM = 0;
    public static final int ACTION_FINISH = 1;
    private final int action;

    public ActionCode(int action) {
        this.action = action;
    }

    public int getAction() {
        return this.action;
    }
}
