/*
 * Parses an inbound file-transfer packet into an event of one of several transfer types.
 * parseFileTransfer reads every key/value pair once and builds the set of offered files from name
 * and size pairs. It then picks the event type from the action. The FILETRANSFER action depends on
 * a system sender marker or a URL, while Y7_FILETRANSFER needs a non-empty id token and a known
 * service code. Any missing required piece throws TransportException, and the resulting object is
 * fixed apart from transferInfo, which can be set afterwards.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.transfer.TransferKey;
import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.util.EIMManagerDate;

import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FileTransferSessionPacket extends SessionEvent implements HasRecipient {

    private static final String FILE_TRANSFER_SERVICE = "FILE_TRANSFER_SYSTEM";

    private static final String IMVIRONMENT_SERVICE = "IMVIRONMENT";

    static final int FT_RECEIVE = 1;

    public static final int FT_CANCEL = 2;

    public static final int FT_ACCEPT = 3;

    public static final int FT_REJECT = 4;

    private final UserUid recipient;
    private final UserUid sender;
    private final String text;
    private final Date expire;
    private final URL url;
    private final Set<SharedFile> entries;
    private final String ftIdToken;
    private final boolean isY7;

    /**
     * The only mutable field: it is null after parsing until setTransferInfo is called.
     */
    private TransferKey transferInfo;

    /**
     * Private, so only parseFileTransfer builds instances; the entries set is stored as passed.
     */
    private FileTransferSessionPacket(final PacketType type, final InboundPacket packet, final UserUid recipient, final UserUid sender, final String text,
        final Date expire, final URL url, final Set set, final String ftIdToken) {
        super(type, packet);
        this.transferInfo = null;
        this.recipient = recipient;
        this.sender = sender;
        this.text = text;
        this.expire = expire;
        this.url = url;
        this.entries = set;
        this.ftIdToken = ftIdToken;

        // Any action other than FILETRANSFER counts as Y7; parseFileTransfer only gets here for
        // FILETRANSFER or Y7_FILETRANSFER, so true means Y7_FILETRANSFER.
        this.isY7 = MessageType.FILETRANSFER != packet.getAction();
    }

    static final FileTransferSessionPacket parseFileTransfer(final InboundPacket packet, final IdentityManager um) throws TransportException {
        UserUid recipient = null;
        UserUid sender = null;
        String text = null;
        Date expire = null;
        URL url = null;
        final Set<SharedFile> entries = new LinkedHashSet<SharedFile>();

        // file and size hold the entry being built; a size of -1 marks that no valid size has been
        // read yet.
        String file = null;
        long size = -1L;
        String dummy = null;

        String ftIdToken = null;
        int ftService = -1;

        // Expected number of files from key 266, compared only for a warning and never enforced.
        int fileCountX12 = -1;

        final MessageType action = packet.getAction();
        boolean isSenderSystem = false;

        final Enumeration enumeration = packet.getPairs();
        while (enumeration.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair)enumeration.nextElement();
            final int fieldId = pair.getKey();

            switch (fieldId) {
            case 4:
                final String sender_id = pair.getValue();
                // The system marker only sets a flag and leaves sender untouched; any other value
                // is parsed as a uid using the fallback group code.
                if (sender_id.equals(FILE_TRANSFER_SERVICE)) {
                    isSenderSystem = true;
                } else {
                    sender = um.parseUidOrDefault(sender_id, um.getFallbackGroupCode(), sender);
                }
                break;

            case 5:
                recipient = um.parseOwnerUidOr(pair.getValue(), recipient);
                break;

            case 14:
                text = pair.getValue();
                break;

            case 20:
                final String inbound_url = pair.getValue();

                // A malformed URL aborts the whole parse at once, even when the action would not
                // need a URL.
                try {
                    url = new URL(inbound_url);
                } catch (final Exception ex) {
                    if (SessionEvent.logParse) {
                        FileTransferSessionPacket.log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Cannot get FT URL from " + inbound_url + ": " + ex);
                    }

                    throw new TransportException("Invalid file transfer URL: " + inbound_url + ": ", ex);
                }
                break;

            case 27:
                // a new file name closes the previous entry
                if (null != file) {
                    addEntry(file, size, entries);
                    size = -1L;
                }

                file = pair.getValue();
                break;

            case 28:
                // Sizes pair up with the most recent name: for pairs 27 a, 28 10, 27 b, 28 20 the
                // entries become a:10 and b:20, and a name without a size is skipped in addEntry.
                // A size read before the first name is not reset and goes to that name.
                size = pair.getLongValueOr(size);
                break;

            case 38:
                // A missing or unreadable timestamp becomes 0 ms, not null, before conversion to
                // local time.
                final long dateMs = pair.getLongValueOr(0L);
                expire = EIMManagerDate.getInstance().getLocal(new Date(dateMs));
                break;

            case 49:
            // Both keys feed one variable, so the last one wins; it is checked only against the
            // IMVIRONMENT service.
            case 63:
                dummy = pair.getValue();
                break;

            case 222:
                ftService = pair.getIntValueOr(ftService);
                break;

            case 265:
                ftIdToken = pair.getValue();

                // An empty or null token is rejected right away instead of being stored.
                if (null != ftIdToken && ftIdToken.length() > 0) {
                    break;
                }

                throw new TransportException("Invalid FT id token " + pair);

            case 266:
                fileCountX12 = pair.getIntValueOr(-1);
                break;

            default:
                if (SessionEvent.logParseUnused) {
                    SessionEvent.logUnusedPair(action, pair);
                }
                break;
            }
        }

        // Flushes the last name, which no later key 27 pair closed.
        if (null != file) {
            addEntry(file, size, entries);
        }

        PacketType packetType = null;

        switch (action) {
        case FILETRANSFER:
            // For FILETRANSFER the system sender marker wins over a URL; without either the packet
            // is rejected.
            if (null != dummy && dummy.equals(IMVIRONMENT_SERVICE)) {
                throw new TransportException("Unsupported service: " + dummy);
            }

            if (isSenderSystem) {
                packetType = PacketType.FileOwnerUploaded;
            } else if (null != url) {
                packetType = PacketType.FTSessionReceive;
            } else {
                throw new TransportException("FT Url is not provided");
            }

            break;
        case Y7_FILETRANSFER:
            if (null == ftIdToken) {
                throw new TransportException("FT id token is not received");
            }

            // Codes 1 to 4 map to receive, cancel, accept and reject; the default of -1, used when
            // key 222 is absent, falls to the exception.
            switch (ftService) {
            case FT_RECEIVE:
                packetType = PacketType.FTSessionReceive;

                // A count mismatch is only logged, and only for receive events.
                if (SessionEvent.logParse && entries.size() != fileCountX12) {
                    FileTransferSessionPacket.log.traceWarn(EIMLogger.LogModule.YIM_PROTO,
                        "Extracted file count differs from expected " + entries.size() + "!=" + fileCountX12);
                }
                break;
            case FT_ACCEPT:
                packetType = PacketType.FTSessionAccepted;
                break;
            case FT_REJECT:
                packetType = PacketType.FTSessionRejected;
                break;
            case FT_CANCEL:
                packetType = PacketType.FTSessionCancelled;
                break;

            default:
                throw new TransportException("Unknown FT service: " + ftService);
            }

            break;

        default:
            throw new IllegalArgumentException("Unsupported action " + action);
        }

        // Applies to every packet type; only a key 4 pair other than the system marker fills
        // sender.
        if (null == sender) {
            throw new TransportException("FT Sender is not provided");
        }

        return new FileTransferSessionPacket(packetType, packet, recipient, sender, text, expire, url, entries, ftIdToken);
    }

    /**
     * Adds a name/size pair only for sizes of zero or more; repeats by SharedFile equality are
     * dropped, and both cases are logged only when logParse is set.
     */
    private static void addEntry(final String file, final long size, final Set set) {
        if (size >= 0L) {
            final boolean added = set.add(new SharedFile(file, size));

            if (SessionEvent.logParse && false == added) {
                FileTransferSessionPacket.log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "FT entry already exists " + file);
            }
        } else if (SessionEvent.logParse) {
            FileTransferSessionPacket.log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Skip FT entry because of invalid size " + file);
        }
    }

    public UserUid getRecipient() {
        return this.recipient;
    }

    public UserUid getSender() {
        return this.sender;
    }

    public String getText() {
        return this.text;
    }

    public Date getExpire() {
        return this.expire;
    }

    public URL getUrl() {
        return this.url;
    }

    public Set<SharedFile> getEntries() {
        return this.entries;
    }

    public String getFtIdToken() {
        return this.ftIdToken;
    }

    public boolean isY7() {
        return this.isY7;
    }

@Override
    boolean isSupportedAction(final MessageType action) {
        return MessageType.FILETRANSFER == action || MessageType.Y7_FILETRANSFER == action;
    }

@Override
    public String toString() {
        return super.toString() //
            + "\nrecipient=" + recipient + ", sender=" + sender + ", text='" + text + "', expire=" + expire + ", url=" + url
            + DbgEx.toString(", entries:", entries, 1);
    }

    public void setTransferInfo(final TransferKey transferInfo) {
        this.transferInfo = transferInfo;
    }

    public TransferKey getTransferInfo() {
        return this.transferInfo;
    }

}
