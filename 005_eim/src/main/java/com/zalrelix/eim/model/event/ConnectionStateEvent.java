/*
 * Connection state change event carrying a state (connected or disconnected), an int reason code
 * and an optional exception. The constructor validates the state, then checks the reason against
 * that state. For a disconnect it translates the reason into a ReasonClose value and, for most
 * codes, an IMessage.Reason value; both are computed once and stored. The getters for these two
 * derived reasons throw unless the state is disconnected, so callers must check getState first.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.IClientListener.ReasonClose;
import com.zalrelix.eim.IMessage.Reason;

public final class ConnectionStateEvent
    extends BaseEvent
{
    /**
     * State codes; the constructor rejects any other value.
     */
    public static final int STATE_CONNECTED    = 1;
    public static final int STATE_DISCONNECTED = 2;

    /**
     * Disconnect reasons 0 to 3; they do not overlap the 100 to 111 codes below, so one int field
     * can hold either family.
     */
    public static final int REASON_ON_PURPOSE           = 0;
    public static final int REASON_UNKNOWN              = 1;
    public static final int REASON_LOGGED_IN_ELSEWHERE  = 2;
    public static final int REASON_IO_EXCEPTION         = 3;

    /**
     * The only reason accepted together with STATE_CONNECTED.
     */
    public static final int CONNECT_REASON_DEFAULT = 100;

    /**
     * Codes 101 to 111 are accepted only with STATE_DISCONNECTED, and each one maps to a
     * ReasonClose value.
     */
    public static final int LOGIN_ERR_UNKNOWN                   = 101;
    public static final int LOGIN_ERR_USERNAME                  = 102;
    public static final int LOGIN_ERR_PASSWORD                  = 103;
    public static final int LOGIN_ERR_LOCKED                    = 104;
    public static final int LOGIN_ERR_ALREADY                = 105;
    public static final int LOGIN_ERR_TEMP_UNAVAILABLE          = 106;
    public static final int LOGIN_ERR_CONNECTING_TOO_MUCH       = 107;
    public static final int LOGIN_ERR_CONNECTING_TOO_MUCH_IP    = 108;
    public static final int LOGIN_CLIENT_TOO_OLD                = 109;
    public static final int SETTING_SECURITY_CONNECTION         = 110;
    public static final int LOGIN_CAPTCHA_REQUIRED              = 111;
    
    private final int              state;
    private final int              reason;
    /**
     * May be null; the two-argument constructor passes null.
     */
    private final Throwable        exception;
    /**
     * Derived from state and reason in the constructor; null for a connected event.
     */
    private final ReasonClose 		closeReason;
    /**
     * Null for a connected event, and also for REASON_UNKNOWN, REASON_ON_PURPOSE,
     * REASON_IO_EXCEPTION and LOGIN_ERR_UNKNOWN, which have no message reason.
     */
    private final Reason 			messageReason;

    /**
     * Convenience form with no exception attached.
     */
    public ConnectionStateEvent (final int state,
                                 final int reason)
    {
        this (state, reason, null);
    }

    public ConnectionStateEvent (final int       state,
                                 final int       reason,
                                 final Throwable exception)
    {
        // Rejects an unknown state before the reason is looked at; for example, state 3 fails with
        // the message "state" whatever the reason.
        if (STATE_CONNECTED    != state &&
            STATE_DISCONNECTED != state)
        {
            throw new IllegalArgumentException ("state");
        }



        // Locals let the final fields be assigned exactly once after validation; for example,
        // state 2 with reason 103 yields ReasonClose.LOGIN_ERR_PASSWORD and Reason.LOGIN_PASSWORD.
        ReasonClose closeReason = null;
        Reason messageReason = null;
        switch (state)
        {
        case STATE_CONNECTED:
            // A connected event accepts only reason 100; for example, state 1 with reason 0
            // throws, although 0 is valid for a disconnect.
            switch (reason)
            {
            case CONNECT_REASON_DEFAULT:
                break;
            default:
                throw new IllegalArgumentException ("Unknown connect reason: " +
                                                    reason);
            }
            break;
        case STATE_DISCONNECTED:
            // Any reason not listed, such as 100 or 112, throws here.
            switch (reason)
            {
            case REASON_UNKNOWN:
                closeReason = ReasonClose.UNKNOWN;
                break;
            case REASON_ON_PURPOSE:
            	closeReason = ReasonClose.ON_PURPOSE;
                break;
            case LOGIN_CLIENT_TOO_OLD:
                closeReason = ReasonClose.LOGIN_CLIENT_TOO_OLD;
                messageReason = Reason.LOGIN_CLIENT_TOO_OLD;
                break;
            case LOGIN_ERR_ALREADY:
                closeReason = ReasonClose.LOGIN_ERR_ALREADY;
                messageReason = Reason.LOGIN_ALREADY;
                break;
            case LOGIN_ERR_CONNECTING_TOO_MUCH:
                closeReason = ReasonClose.LOGIN_ERR_CONNECTING_TOO_MUCH;
                messageReason = Reason.LOGIN_CONNECTING_TOO_MUCH;
                break;
            case LOGIN_ERR_CONNECTING_TOO_MUCH_IP:
                closeReason = ReasonClose.LOGIN_ERR_CONNECTING_TOO_MUCH_IP;
                messageReason = Reason.LOGIN_CONNECTING_TOO_MUCH_IP;
                break;
            case REASON_IO_EXCEPTION:
                closeReason = ReasonClose.IO_EXCEPTION;
                break;
            case REASON_LOGGED_IN_ELSEWHERE:
                closeReason = ReasonClose.LOGGED_IN_ELSWHERE;
                messageReason = Reason.LOGIN_ELSWHERE;
                break;
            case LOGIN_ERR_LOCKED:
                closeReason = ReasonClose.LOGIN_ERR_LOCKED;
                messageReason = Reason.LOGIN_LOCKED;
                break;
            case LOGIN_ERR_PASSWORD:
                closeReason = ReasonClose.LOGIN_ERR_PASSWORD;
                messageReason = Reason.LOGIN_PASSWORD;
                break;
            case LOGIN_ERR_TEMP_UNAVAILABLE:
                closeReason = ReasonClose.LOGIN_ERR_TEMP_UNAVAILABLE;
                messageReason = Reason.LOGIN_TEMP_UNAVAILABLE;
                break;
            case LOGIN_ERR_UNKNOWN:
                closeReason = ReasonClose.LOGIN_ERR_UNKNOWN;
                break;
            case LOGIN_ERR_USERNAME:
                closeReason = ReasonClose.LOGIN_ERR_USERNAME;
                messageReason = Reason.LOGIN_USERNAME;
                break;
            case SETTING_SECURITY_CONNECTION:
            	closeReason = ReasonClose.SETTING_SECURITY_CONNECTION;
            	messageReason = Reason.SETTING_SECURITY_CONNECTION;
            	break;
            case LOGIN_CAPTCHA_REQUIRED:
            	closeReason = ReasonClose.LOGIN_CAPTCHA_REQUIRED;
            	messageReason = Reason.LOGIN_CAPTCHA_REQUIRED;
            	break;
            default:
                throw new IllegalArgumentException ("Unknown disconnect reason: " +
                                                    reason);
            }
            break;
        default:
            throw new IllegalArgumentException ("Unknown state " + state);
        }

        // Fields are set only after every check has passed.
        this.state      = state;
        this.reason     = reason;
        this.exception  = exception;
        this.closeReason = closeReason;
        this.messageReason = messageReason;
    }

    public int       getState     ()
    {
        return this.state;
    }

    public int       getReason    ()
    {
        return this.reason;
    }

    public Throwable getException ()
    {
        return this.exception;
    }

    @Override
    public String toString ()
    {
        // Any state other than 1 prints DISCONNECTED, and the constructor admits only 1 and 2.
        return "-> " + (this.state == STATE_CONNECTED ? "CONNECTED" : "DISCONNECTED") +
               ", reason=" + this.reason +
               ", exception=" + this.exception;
    }

    /**
     * For a connected event this throws IllegalStateException rather than returning its null close
     * reason.
     */
    public ReasonClose getCloseReason ()
    {
        if (this.state != STATE_DISCONNECTED)
            throw new IllegalStateException ("Cannot use reason on state " +
                                              this.state);

        return this.closeReason;
    }
	
    /**
     * Same state guard as getCloseReason; it can still return null for a disconnect whose reason
     * has no message mapping, such as REASON_IO_EXCEPTION.
     */
    public Reason getMessageReason() {

		if (this.state != STATE_DISCONNECTED) {
			throw new IllegalStateException("Cannot use reason on state "
					+ this.state);
		}

		return this.messageReason;
	}
}
