/*
 * Converts presence between the Yahoo! form (a PresenceState, an away flag, optional text and idle
 * time) and the common EIMStatus. toEIMStatus maps the state through toEIMState and turns a
 * non-empty text into a plain StatusMessage. fromEIMStatus goes the other way and picks the CUSTOM
 * state whenever online, busy or away comes with a text. All fields are final and set once in the
 * constructor, and only the state is required.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.StatusMessage;

import java.util.Date;
import java.util.EnumSet;

/**
 * Presence of a Yahoo! user: the state, the away flag of pair 47 (0 available, 1 away, 2 busy),
 * the status text and the time since when the user is idle. Text and idle time may be null.
 */
public final class AwayStatus {

    /**
     * Common states that Yahoo! has no presence state for.
     */
    public static final EnumSet<EIMState> AWAY_STATES = EnumSet.of(EIMState.NA, EIMState.OCCUPIED,
            EIMState.FREE_TO_CHAT, EIMState.DND);

    private final PresenceState state;
    /**
     * Not range-checked; toEIMState reads only 0 and 2 specially, so any other value counts as
     * away for a custom state.
     */
    private final int awayState;
    private final String text;
    /**
     * Stored and returned as the same Date object, with no copy.
     */
    private final Date idleSince;

    public AwayStatus(PresenceState state, int awayState, String text, Date idleSince) {
        if (null == state) {
            throw new NullPointerException("state");
        }
        this.state = state;
        this.awayState = awayState;
        this.text = text;
        this.idleSince = idleSince;
    }

    public PresenceState getState() {
        return state;
    }

    public int getAwayState() {
        return awayState;
    }

    public String getText() {
        return text;
    }

    public Date getIdleSince() {
        return idleSince;
    }

    /**
     * A custom state takes its meaning from the away flag; an empty text gives no message.
     */
    public EIMStatus toEIMStatus() {
        // Both a null and an empty text give a null message, so text "" yields a status without
        // one.
        final StatusMessage message = (null != text && text.length() > 0) ? new StatusMessage(text, StatusMessage.FORMAT_PLAIN) : null;
        return new EIMStatus(toEIMState(), message, null, null, idleSince);
    }

    private EIMState toEIMState() {
        switch (state) {
            case AVAILABLE:
            case NOTIFY:
            case WEBLOGIN:
                return EIMState.ONLINE;
            case BRB:
                return EIMState.BRB;
            case BUSY:
                return EIMState.BUSY;
            case NOTATHOME:
                return EIMState.NOT_AT_HOME;
            case NOTATDESK:
                return EIMState.NOT_AT_DESK;
            case NOTINOFFICE:
                return EIMState.NOT_IN_OFFICE;
            case ONPHONE:
                return EIMState.ONPHONE;
            case ONVACATION:
                return EIMState.ON_VACATION;
            case OUTTOLUNCH:
                return EIMState.ATLUNCH;
            case STEPPEDOUT:
                return EIMState.STEPPED_OUT;
            case AUTOAWAY:
                return EIMState.AWAY;
            case INVISIBLE:
                return EIMState.INVISIBLE;
            case IDLE:
                return EIMState.IDLE;
            case CUSTOM:
                // The away flag decides only for CUSTOM: flag 0 gives ONLINE, 2 gives BUSY, and 1
                // or any other value such as 5 gives CUSTOM_AWAY.
                switch (awayState) {
                    case 0:
                        return EIMState.ONLINE;
                    case 2:
                        return EIMState.BUSY;
                    default:
                        return EIMState.CUSTOM_AWAY;
                }
            // Any PresenceState not listed above maps to OFFLINE.
            default:
                return EIMState.OFFLINE;
        }
    }

    /**
     * The Yahoo! form of a common status. A status text makes a custom state, which keeps
     * available, away or busy in its away flag. States Yahoo! has no form for throw
     * IllegalArgumentException.
     */
    public static AwayStatus fromEIMStatus(EIMStatus status) {
        final EIMState state = status.getStateInt();
        final StatusMessage message = status.getMessage();
        // Empty text is treated like no text, which keeps fromEIMStatus and toEIMStatus in step on
        // what counts as a message.
        final String text = (null != message && null != message.getText() && message.getText().length() > 0) ? message.getText() : null;
        // The null check and the AWAY_STATES check come before the switch, so DND, for example,
        // throws here rather than reaching the default branch.
        if (null == state || AWAY_STATES.contains(state)) {
            throw new IllegalArgumentException("Unsupported status: " + status);
        }
        switch (state) {
            case ONLINE:
                // ONLINE with text "lunch" gives CUSTOM, flag 0 and "lunch", which toEIMState maps
                // back to ONLINE with that message.
                return (null == text) ? new AwayStatus(PresenceState.AVAILABLE, 0, null, null) : new AwayStatus(PresenceState.CUSTOM, 0, text, null);
            case BUSY:
                return (null == text) ? new AwayStatus(PresenceState.BUSY, 2, null, null) : new AwayStatus(PresenceState.CUSTOM, 2, text, null);
            case AWAY:
            case CUSTOM_AWAY:
                // Both become CUSTOM with flag 1 even without text, and toEIMState then returns
                // CUSTOM_AWAY, so AWAY comes back as CUSTOM_AWAY.
                return new AwayStatus(PresenceState.CUSTOM, 1, text, null);
            case IDLE:
                // Only IDLE carries a time, taken from the status; every preset state here drops
                // the text.
                return new AwayStatus(PresenceState.IDLE, 1, null, status.getTimeStampIdle());
            case BRB:
                return new AwayStatus(PresenceState.BRB, 1, null, null);
            case ONPHONE:
                return new AwayStatus(PresenceState.ONPHONE, 1, null, null);
            case ATLUNCH:
                return new AwayStatus(PresenceState.OUTTOLUNCH, 1, null, null);
            case NOT_AT_HOME:
                return new AwayStatus(PresenceState.NOTATHOME, 1, null, null);
            case NOT_AT_DESK:
                return new AwayStatus(PresenceState.NOTATDESK, 1, null, null);
            case NOT_IN_OFFICE:
                return new AwayStatus(PresenceState.NOTINOFFICE, 1, null, null);
            case ON_VACATION:
                return new AwayStatus(PresenceState.ONVACATION, 1, null, null);
            case STEPPED_OUT:
                return new AwayStatus(PresenceState.STEPPEDOUT, 1, null, null);
            // INVISIBLE uses flag 0 rather than 1.
            case INVISIBLE:
                return new AwayStatus(PresenceState.INVISIBLE, 0, null, null);
            // Any state not handled above throws, like the states rejected before the switch.
            default:
                throw new IllegalArgumentException("Unsupported status: " + status);
        }
    }

    @Override
    public String toString() {
        return state + ", away=" + awayState + (null != text ? ", text='" + text + '\'' : "") + (null != idleSince ? ", idle since " + idleSince : "");
    }
}
