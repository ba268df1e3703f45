/*
 * Parses an inbound file-transfer packet into a session event naming the sender, recipient, file,
 * id token and relay token. parse walks the pairs once and collects values by key. It then checks
 * the required ones and picks the event type from whichever action field was present. The accept
 * action takes precedence over the next-step action, and that over the info action. Only the
 * accept-file message type is reported as supported.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

public class FileTransfer extends SessionEvent implements HasRecipient {
    /**
     * Value of the next-step field (key 271) that maps to FTFileAcceptedNext.
     */
    static final int ACTION_ACCEPT = 1;
    
    private final UserUid recipient;
    private final UserUid sender;
    private final String fileName;
    private final String idToken;
    private final String relayToken;
    
    private FileTransfer(PacketType pt, InboundPacket packet, UserUid recipient, UserUid sender, String fileName, String idToken, String fileRelay) {
        super(pt, packet);
        this.recipient = recipient;
        this.sender = sender;
        this.fileName = fileName;
        this.idToken = idToken;
        this.relayToken = fileRelay;
    }

    @Override
    boolean isSupportedAction(MessageType mtAction) {
        return MessageType.Y7_FILETRANSFERACCEPT == mtAction; 
    }

    public UserUid getRecipient() {
        return recipient;
    }

    public UserUid getSender() {
        return sender;
    }

    public String getFileName() {
        return fileName;
    }
    
    public String getIdToken() {
        return this.idToken;
    }

    public String getRelayToken() {
        return relayToken;
    }

    /**
     * A later pair with the same key replaces an earlier one. The sender and recipient parsers get
     * the value held so far as their fallback, and an unparseable integer keeps the previous
     * value. Throws TransportException when the sender, recipient or id token is missing, or when
     * no action field yields a known type.
     */
    static final FileTransfer parse(InboundPacket packet, IdentityManager identity) throws TransportException {
        UserUid recipient = null;
        UserUid sender = null;
        String filePath = null;
        String fileId = null;
        // Integer.MAX_VALUE marks an action field as absent, so a packet that really carries that
        // number is treated as if the key were missing.
        int acceptAction = Integer.MAX_VALUE;
        int infoAction = Integer.MAX_VALUE;
        int infoNext = Integer.MAX_VALUE;
        String fileRelay = null;
        Enumeration pairs = packet.getPairs();
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {
                case 4:
                    sender = identity.parseUidOrDefault(pair.getValue(), identity.getFallbackGroupCode(), sender);
                    break;
                    
                case 5:
                    recipient = identity.parseOwnerUidOr(pair.getValue(), recipient);
                    break;
                    
                case 249:
                    infoAction = pair.getIntValueOr(infoAction);
                    break;
                    
                case 265:
                    fileId = pair.getValue();
                    // An empty id token is rejected at once, inside the loop, rather than after
                    // all pairs are read.
                    if ((null == fileId) || (fileId.length() <= 0)) {
                        throw new TransportException("Invalid FT id token " + pair);
                    }
                    break;
                    
                case 271:
                    infoNext = pair.getIntValueOr(infoNext);
                    break;

                case 66:
                    acceptAction = pair.getIntValueOr(acceptAction);
                    break;

                case 27:
                    filePath = pair.getValue();
                    break;

                case 251:
                    fileRelay = pair.getValue();
                    break;

                default:
                    if (logParseUnused) {
                        logUnusedPair(packet.getAction(), pair);
                    }
                    break;
            }
        }

        if (null == sender) {
            throw new TransportException("FT Sender is not provided");
        }
        
        if (null == recipient) {
            throw new TransportException("FT Recipient is not provided");
        }
        
        if (null == fileId) {
            throw new TransportException("FT id token is not received");
        }
        
        // Example: key 66 = -1 gives FTSessionCancelled even if key 249 = 3 is also present. With
        // neither 66 nor 271, key 249 must be 3 or parsing fails, and that includes the case where
        // 249 is absent.
        PacketType pt = null;
        if (acceptAction != Integer.MAX_VALUE) {
            switch (acceptAction) {
                case -3:
                    pt = PacketType.FTSessionRejected;
                    break;

                case -2:
                    pt = PacketType.FTSessionError;
                    break;

                case -1:
                    pt = PacketType.FTSessionCancelled;
                    break;

                default:
                    throw new TransportException("Unknown FT accept action: " + acceptAction);
            }
        } else if (infoNext != Integer.MAX_VALUE) {
            switch (infoNext) {
                case ACTION_ACCEPT:
                    pt = PacketType.FTFileAcceptedNext;
                    break;

                default:
                    throw new TransportException("Unknown info next action: " + infoNext);
            }
        } else {
            switch (infoAction) {
                case 3:
                    pt = PacketType.FTFileAccepted;
                    // Only the info-accepted outcome requires the relay token; the other outcomes
                    // allow it to be null, and the file name may be null in every outcome.
                    if (null == fileRelay) {
                        throw new TransportException("Not defined relay token");
                    }
                    break;

                default:
                    throw new TransportException("Unknown info action: " + infoAction);
            }
        }
        
        return new FileTransfer(pt, packet, recipient, sender, filePath, fileId, fileRelay);
    }
}
