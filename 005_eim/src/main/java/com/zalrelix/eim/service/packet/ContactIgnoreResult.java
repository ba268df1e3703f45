package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

/**
 * Result of block/unblock user operation.
 *
 */
public final class ContactIgnoreResult extends SessionEvent implements HasRecipient {
	
    
    /** Value for representing unused values in integer fields. */
    private static final int NO_VALUE = -1;
    
    /**
     * Operations complete successfully. */
    public static final int RESULT_SUCCESS = 0;
    
    /**
     * Operation was already done; counted as success. */
    public static final int RESULT_ALREADY = 2;
    
    /** 
     * Rejected result. */
    public static final int RESULT_REJECTED = 3;
    
    /** 
     * Error result. */
    public static final int RESULT_ERROR = 12;
      
    private final UserUid owner;
    private int ignoreAction = NO_VALUE;
    private int result = NO_VALUE;
    
    /**
     * Recipient uid. Can be absent.
     */
    private UserUid recipient = null;

    /**
     * Missing pairs never throw here; an absent action or result stays NO_VALUE, and the recipient
     * stays null.
     */
    ContactIgnoreResult (InboundPacket packet, IdentityManager identity) {
        super(PacketType.ContactIgnore, packet);
        String ignorePid = null;
        int fallbackProtocol = identity.getFallbackProtocolCode();
        
        final Enumeration en = packet.getPairs();
        while (en.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair) en.nextElement();
            switch (pair.getKey()) {
              case 0: ignorePid = pair.getValue(); break;
              case 1: recipient = identity.parseOwnerUidOr(pair.getValue(), recipient); break;
              case 13: ignoreAction = pair.getIntValueOr(NO_VALUE); break;
              case 66: result = pair.getIntValueOr(NO_VALUE); break;
              // The owner is parsed after the loop, so this protocol code applies whether key 241
              // comes before or after key 0.
              case 241:
                  fallbackProtocol = pair.getIntValueOr(fallbackProtocol); break;
              
              default:
                  if (logParseUnused) {
                      logUnused(pair);
                  }
            }
        }
        
        // The owner is null when no key-0 pair is present or it cannot be parsed with this
        // protocol.
        owner = identity.parseUidOrDefault(ignorePid, fallbackProtocol, null);
    }
    
    /** See <code>RESULT_</code> constants.
     */
    public int getResult() {
        return result;
    }

    /**
     * Checks if the operation was completed successfully.
     */
    public final boolean isSuccess() {
        // Needs an owner, result 0 or 2, and action 1 or 2. For example, result 2 with action 1 is
        // a success, and isIgnoreAction returns true.
        return (null != owner) &&
            (RESULT_SUCCESS == result || RESULT_ALREADY == result) && 
            (ContactIgnorePacket.ACTION_ACCEPT == ignoreAction || ContactIgnorePacket.ACTION_DECLINE == ignoreAction);
    }

    /**
     * True if the operation completed successfully and it was an ignore action.
     * @throws IllegalStateException if state not success. */
    public final boolean isIgnoreAction() {
        // Callers must check isSuccess first; otherwise the action value carries no meaning.
        if (!isSuccess()) {
            throw new IllegalStateException("Invalid check for action on error result: " + this);
        }
        // Action 2 is the only other successful value, and it returns false.
        return ContactIgnorePacket.ACTION_ACCEPT == ignoreAction;
    }
    
  /** Returns uid of operation owner.
   Can be null. */
    public UserUid getOwner() {
        return owner;
    }

    @Override
    boolean isSupportedAction(MessageType ap) {
        return MessageType.IGNORECONTACT == ap;
    }

    @Override
    public String toString() {
        return super.toString() +
            "\nuid=" + owner + ", recipient=" + recipient +
            ", ignoreAction=" + ignoreAction +
            ", result=" + result + ", isSuccess=" + isSuccess();
    }

    /**
     * @see HasRecipient#getRecipient() 
     */
    public UserUid getRecipient() {
        return recipient;
    }
}
