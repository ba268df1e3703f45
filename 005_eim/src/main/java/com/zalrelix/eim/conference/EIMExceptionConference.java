/*
 * Conference error type extending EIMException; each constructor only forwards its message, cause
 * or both to the matching super constructor.
 */
package com.zalrelix.eim.conference;

import com.zalrelix.eim.model.exception.EIMException;

public class EIMExceptionConference extends EIMException {
    public EIMExceptionConference(String message) {
        super(message);
    }
    public EIMExceptionConference(String message, Throwable cause) {
        super(message, cause);
    }
    public EIMExceptionConference(Throwable cause) {
        super(cause);
    }
}
