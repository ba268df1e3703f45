/*
 * Conference event reporting a system condition identified by a fixed code, paired with a required
 * message. The code must be one of the two constants and is checked before any field is assigned.
 */
package com.zalrelix.eim.conference;

import com.zalrelix.eim.IMessage;

public class EIMEventConferenceSystem extends EIMEventConference {
    public static final int SYSTEM_CODE_NO_PERMISSION_INVITE = 0;
    public static final int SYSTEM_CODE_NO_PERMISSION_SEND_MSG = 1;
    private final int systemCode;
    private final IMessage message;
    public EIMEventConferenceSystem(
            String uidConference, int systemCode,
            IMessage message)
    {
        super(uidConference);
        if (null == message) {
            throw new NullPointerException("message");
        }
        validateSystemCode(systemCode);

        this.systemCode = systemCode;
        this.message = message;
    }
    /**
     * Accepts exactly the codes 0 and 1 by falling through both cases; any other value, such as 2
     * or -1, throws IllegalArgumentException.
     */
    private static void validateSystemCode(int systemCode) {
        switch (systemCode) {
        case SYSTEM_CODE_NO_PERMISSION_INVITE:
        case SYSTEM_CODE_NO_PERMISSION_SEND_MSG:
            break;
        default:
            throw new IllegalArgumentException("systemCode");
        }
    }
    public int getSystemCode() {
        return systemCode;
    }
    public IMessage getMessage() {
        return message;
    }
    @Override
    public String toString() {
        return "'Conf System Message' : " + super.toString()
               + ", systemCode=" + systemCode + ", message=" + message;
    }
}
