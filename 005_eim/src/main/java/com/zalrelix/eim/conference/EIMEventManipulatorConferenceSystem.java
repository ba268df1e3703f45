/*
 * Manipulator event reporting a system failure for a conference by code, with an optional reason
 * that may be null.
 */
package com.zalrelix.eim.conference;

public class EIMEventManipulatorConferenceSystem
        extends EIMEventManipulatorConference {
    public static final int SYSTEM_CODE_INIT_FAILURE = 0;
    private final int code;
    private final EIMReasonConference reason;
    public EIMEventManipulatorConferenceSystem(
            String uidConference, int code, EIMReasonConference reason)
    {
        super(uidConference);
        // The code is validated before any field is stored, so an invalid code leaves no partly
        // built event.
        validateSystemCode(code);
        this.code = code;
        this.reason = reason;
    }
    public int getCode() {
        return code;
    }
    public EIMReasonConference getReason() {
        return reason;
    }
    @Override
    public String toString() {
        return "'Conf System' : " + super.toString()
                + ", code=" + code + ", reason=" + reason;
    }
    /**
     * Only SYSTEM_CODE_INIT_FAILURE (0) passes; any other value, for example 1, throws
     * IllegalArgumentException with the value in the text.
     */
    private static void validateSystemCode(int code)
            throws IllegalArgumentException
    {
        switch (code) {
        case SYSTEM_CODE_INIT_FAILURE:
            break;
        default:
            throw new IllegalArgumentException("Invalid system code : " + code);
        }
    }
}
