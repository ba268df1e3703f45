/*
 * Lists the presence states, each with a numeric code and a display label, and classifies them as
 * online, away, busy and so on. fromCode maps a number back to a state by scanning all constants
 * and throws UnknownPacketException for unknown numbers. fromCodeOrDefault logs that case instead
 * and returns a default supplied by the caller.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.dev.EIMLogger;

public enum PresenceState {
    ERROR(-1, "Error"),

    AVAILABLE(0, "Available"), BRB(1, "Be Right Back"), //--
    BUSY(2, "Busy"), NOTATHOME(3, "Not at home"), //--
    NOTATDESK(4, "Not at desk"), NOTINOFFICE(5, "Not in Office"), //--
    ONPHONE(6, "On Phone"), ONVACATION(7, "On Vacation"), //--
    OUTTOLUNCH(8, "Out to Lunch"), STEPPEDOUT(9, "Stepped out"), //--
    AUTOAWAY(11, "Auto Away"), INVISIBLE(12, "Invisible"), //--
    NOTIFY(22, "Typing"), CUSTOM(99, "Custom"), //--
    IDLE(999, "Idle"), //--
    WEBLOGIN(1515563605, "WebLogin"), //--
    OFFLINE(1515563606, "Offline"),

    ;

    public static final int STATE_AVAILABLE_CODE = 0;
    public static final int STATE_BRB_CODE = 1;
    public static final int STATE_BUSY_CODE = 2;

    private final int code;
    private final String label;

    PresenceState(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel() + " [" + getCode() + ']';
    }

    public final boolean isOnline() {
        // Every state except ERROR and OFFLINE counts as online, including INVISIBLE, IDLE and
        // NOTIFY.
        return (this != ERROR) && (this != OFFLINE);
    }

    public final boolean isError() {
        return this == ERROR;
    }

    public final boolean isUnavailable() {
        // True for every state except AVAILABLE, so BUSY, IDLE and CUSTOM all count as
        // unavailable.
        return !isAvailable();
    }

    public final boolean isAway() {
        // BUSY, IDLE, INVISIBLE, CUSTOM and NOTIFY are not away states.
        return (this == BRB) || (this == NOTATHOME) || (this == NOTATDESK) || (this == NOTINOFFICE) || (this == ONPHONE)
                || (this == ONVACATION) || (this == OUTTOLUNCH) || (this == STEPPEDOUT) || (this == AUTOAWAY);
    }

    public final boolean isBusy() {
        return BUSY == this;
    }

    public final boolean isIdle() {
        return IDLE == this;
    }

    public final boolean isAvailable() {
        return AVAILABLE == this;
    }

    public final boolean isCustom() {
        return CUSTOM == this;
    }

    public final boolean isInvisible() {
        return INVISIBLE == this;
    }

    public static final PresenceState fromCode(int code) throws UnknownPacketException {
        // Linear scan in declaration order; the codes are unique, so the first match is the only
        // one. Example: 11 returns AUTOAWAY, while 10 matches nothing and throws.
        final PresenceState[] states = PresenceState.values();

        for (int i = 0; i < states.length; ++i) {
            final PresenceState yimState = states[i];

            if (yimState.getCode() == code) {
                return yimState;
            }
        }
        throw new UnknownPacketException("Unknown status uid: " + code);
    }

    public static final PresenceState fromCodeOrDefault(int code, PresenceState defaultState) {
        // When the code is unknown, a warning is logged and the default is returned unchanged; the
        // default may be null.
        PresenceState status = defaultState;

        try {
            status = fromCode(code);
        } catch (UnknownPacketException e) {
            EIMLogger.getInstance().traceWarnError(EIMLogger.LogModule.YIM_PROTO, e);
        }
        return status;
    }
}
