package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;

/**
 * Base type for session events, either parsed from an incoming packet or created without an action.
 */
public abstract class SessionEvent {
	
    /**
     * Must stay declared before the flag fields at the end of the class, which read it during
     * static initialization.
     */
    protected static final EIMLogger log = EIMLogger.getInstance();
    private final PacketType event;
    private final int sequenceNumber;
    private final MessageType action;
    private final PresenceState state;
    private final boolean noAction;

    /**
     * Takes the sequence, action and state from the packet, and the action is checked by
     * isSupportedAction.
     */
    SessionEvent(PacketType eventType, InboundPacket packet) {
        this(eventType, (int) packet.getSession(), packet.getAction(), packet.getStatus(), false);
    }

    /**
     * Locally created events get sequence 0 and action UNKNOWN, and the action is never checked.
     */
    SessionEvent(PacketType eventType, PresenceState state) {
        this(eventType, 0, MessageType.UNKNOWN, state, true);
    }

    /**
     * Validates the action only in case if <code>noAction == false</code>.
     */
    private SessionEvent(PacketType eventType, int sequence,
        MessageType ap, PresenceState state, boolean noAction) {
        if (null == eventType) {
            throw new NullPointerException("uid event");
        }
        this.event = eventType;
        this.sequenceNumber = sequence;
        this.action = ap;
        this.state = state;
        this.noAction = noAction;

        if (null == ap) {
            throw new NullPointerException("action");
        }
        if (null == state) {
            throw new NullPointerException("state");
        }
        // This calls a subclass override before the subclass fields are assigned, so
        // isSupportedAction may only use its argument.
        if (!noAction) {
            if (!isSupportedAction(ap)) {
                throw new IllegalArgumentException("Unsupported action: " + ap);
            }
        }
    }

    /**
     * Runs during base construction; implementations must not read their own instance fields.
     */
    abstract boolean isSupportedAction(final MessageType ap);

    public final PacketType getEvent() {
        return event;
    }

    public final int getSequenceNumber() {
        return sequenceNumber;
    }

    protected final MessageType getAction() {
        return action;
    }

    public final PresenceState getState() {
        return state;
    }

    public final boolean isNoAction() {
        return noAction;
    }
    
    /**
     * Log unused pair, depending from {@link #logParseUnused}.
	 * Common way to use this method: in default section of switch, finding interested pairs. */
	protected final void logUnused(YimPacket.PacketPair pair) {
        // Uses this packet's own action. logUnusedPair checks the flag again, so a caller's own
        // check only saves the call.
        if (logParseUnused) {
        	logUnusedPair(action, pair);
        }
	}
	
	protected static final void logUnusedPair(MessageType mt, YimPacket.PacketPair pair) {
        if (logParseUnused) {
            log.traceWarn(LogModule.YIM_PROTO, "Unused pair: " + pair + " in action " + mt);
        }
	}

    @Override
    public String toString() {
        return DbgEx.toStringShortest(getClass()) + ", uid=" + event
            + ", action=" + action + ", state=" + state;
    }
    
    /** Log warning if we have not UTF text for packet. */
    protected static final String checkTextEncoding(String text, final boolean flagUtf) {
        // Only logs a warning; the text is always returned unchanged, including null.
        if (!flagUtf && null != text && logParse) {
            log.traceWarn(LogModule.YIM_PROTO, "Not UTF text in packet: " + text);
        }
        return text;
    }
    
    /** If true, log parsing warnings. */
    protected static final boolean logParse = log.getTagFlag("YimLogParse", false);
    
    /** If true, log unused pairs. */
    protected static final boolean logParseUnused = log.getTagFlag("YimLogParseUnused", false);
    
    /** If true, protocol messages are logged. */
    protected static final boolean logProto = log.canLogInfo(LogModule.YIM_PROTO);

}
