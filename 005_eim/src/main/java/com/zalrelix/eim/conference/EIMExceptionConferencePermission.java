/*
 * Narrower conference error for denied permissions; catching EIMExceptionConference also catches
 * it, and its constructors only forward to the parent.
 */
package com.zalrelix.eim.conference;

public class EIMExceptionConferencePermission
        extends EIMExceptionConference {
    public EIMExceptionConferencePermission(String message) {
        super(message);
    }
    public EIMExceptionConferencePermission(String message, Throwable cause) {
        super(message, cause);
    }
    public EIMExceptionConferencePermission(Throwable cause) {
        super(cause);
    }
}
