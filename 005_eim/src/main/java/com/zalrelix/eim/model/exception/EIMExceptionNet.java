/*
 * Checked network failure in the EIM exception tree, built from a message, a cause, or both.
 */
package com.zalrelix.eim.model.exception;

/**
 * Network failure while talking to a service.
 */
public class EIMExceptionNet extends EIMException {

    public EIMExceptionNet(String message) {
        super(message);
    }

    public EIMExceptionNet(String message, Throwable cause) {
        super(message, cause);
    }

    public EIMExceptionNet(Throwable cause) {
        super(cause);
    }
}
