package com.zalrelix.eim.model.exception;

import com.zalrelix.eim.IEIMCaps;

/**
 * The client does not support a capability needed by the requested action.
 */
public class EIMExceptionUnsupported extends EIMException {

    private final IEIMCaps.Cap cap;

    public EIMExceptionUnsupported(IEIMCaps.Cap cap) {
        this(cap, null);
    }

    public EIMExceptionUnsupported(IEIMCaps.Cap cap, String message) {
        super("Unsupported " + cap + (null != message ? " " + message : ""));
        this.cap = cap;
    }
}
