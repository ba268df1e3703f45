/*
 * Turns an incoming PICTURE or PICTURE_CHECKSUM packet into an immutable event naming the sender,
 * the owner recipient, a picture URL and a checksum. parseFrom reads the pairs, then picks a
 * specific PacketType from the action and the key-13 picture type. It resolves both identities and
 * requires a URL and a non-empty checksum. When no checksum pair is present, extractChecksum
 * derives one from the URL query or, for the sender's default image path, a dated placeholder. Any
 * missing or invalid piece fails with TransportException rather than producing a partial packet.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.comm.http.HttpListParam;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;
import com.zalrelix.eim.util.EIMManagerDate;

import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;

/**
 * Picture attributes packet
 */
public final class PictureAttrPacket extends SessionEvent implements HasRecipient {
    /**
     * Values compared with the key-13 picture type; parseFrom accepts a PICTURE packet only when
     * that type equals TYPE_INFO_PHOTO.
     */
    final static int TYPE_CHANGED_PHOTO = 1;
    final static int TYPE_INFO_PHOTO = 2;
    final static int TYPE_OTHER = 3;

    private final UserUid sender;
    private final UserUid recipient;
    private final String checksum;
    private final URL url;

    /**
     * The type is a parameter rather than fixed because parseFrom chooses between two PacketTypes.
     */
    private PictureAttrPacket(InboundPacket packetIn, PacketType type,
                              UserUid sender, UserUid recipient,
                              String checksum, URL url) {
        super(type, packetIn);
        this.sender = sender;
        this.recipient = recipient;
        this.checksum = checksum;
        this.url = url;
    }

    public final UserUid getSender() {
        return sender;
    }

    public final UserUid getRecipient() {
        return recipient;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final URL getUrl() {
        return url;
    }

    @Override
    final boolean isSupportedAction(MessageType action) {
        switch (action) {
            case PICTURE_CHECKSUM:
            case PICTURE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public final String toString() {
        return super.toString() +
                ", sender=" + sender +
                ", recipient=" + recipient +
                ", checksum='" + checksum + '\'' +
                ", url='" + url + '\'';
    }

    /**
     * Parses a picture attributes packet and maps its action to the more specific packet type.
     *
     * @param packetIn packet from transport
     * @return parsed packet
     * @throws com.zalrelix.eim.service.session.TransportException
     *          on missing or invalid picture attributes
     */
    static final SessionEvent parseFrom(InboundPacket packetIn, IdentityManager identityManager) throws TransportException {
        PacketType type;
        MessageType action = packetIn.getAction();
        Enumeration pairs = packetIn.getPairs();

        String senderText = null;
        String recipientText = null;
        UserUid sender = null;
        UserUid recipient = null;
        String checksum = null;
        URL url = null;

        // Starts from the IdentityManager fallback and is replaced by a parsable key-241 value; it
        // is used only when the sender is resolved.
        int sendercode = identityManager.getFallbackProtocolCode();
        // -1 marks an absent type, so a PICTURE packet without key 13 fails the TYPE_INFO_PHOTO
        // check below.
        int pictureType = -1;

        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch( pair.getKey() ) {
                case 4:
                    senderText = pair.getValue();
                    break;
                case 5:
                    recipientText = pair.getValue();
                    break;
                case 13:
                    pictureType = pair.getIntValueOr(pictureType);
                    break;
                // A repeated key 20 overwrites the earlier URL, and an unparsable value aborts the
                // whole parse at once.
                case 20:
                    String urlString = pair.getValue();
                    // Any exception from URL construction is logged when logParse is set and
                    // rethrown as TransportException with the cause attached.
                    try {
                        url = new URL(urlString);
                    } catch (Exception e) {
                        if (logParse)
                            log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Cannot get picture URL from " + urlString + ": " + e);
                        throw new TransportException("Invalid picture URL: " + urlString + ": ", e);
                    }
                    break;
                case 241:
                    sendercode = pair.getIntValueOr(sendercode);
                    break;
                case 192:
                    checksum = pair.getValue();
                    break;
                default:
                    if( logParseUnused ) logUnusedPair(packetIn.getAction(), pair);
                    break;
            }
        }

        // Determine more specific type
        switch (action) {
            // PICTURE_CHECKSUM maps to PictureAttrContactChangedPhoto whatever the picture type;
            // for example, PICTURE with type 2 becomes PictureAttrContactInfoPhoto, while PICTURE
            // with type 1 or no key 13 (-1) throws.
            case PICTURE_CHECKSUM:
                type = PacketType.PictureAttrContactChangedPhoto;
                break;
            case PICTURE:
                if (pictureType == TYPE_INFO_PHOTO) {
                    type = PacketType.PictureAttrContactInfoPhoto;
                } else {
                    throw new TransportException("Unexpected picture event type: " + packetIn);
                }
                break;
            // Other actions raise IllegalArgumentException rather than TransportException; the
            // type is decided before any identity is parsed.
            default:
                throw new IllegalArgumentException("Unsupported action: " + action);
        }
        // parse sender with its protocol code
        sender = identityManager.parseUidForProtocol(senderText, sendercode);
        // recipient is parsed as the owner
        recipient = identityManager.parseOwnerUidOr(recipientText, (UserUid) null);

        // The URL is required even when a checksum pair exists, and it is checked first because
        // the fallback extraction reads it.
        if (null == url) {
            throw new TransportException("Photo URL is not defined in packet: " + packetIn);
        }
        if (null == checksum) {
            // The URL fallback runs only when no key-192 pair was seen; the sender username lets
            // it recognise the default image path.
            checksum = extractChecksum(url, sender.getUsername(), packetIn);
        }
        // Still null means neither the pair nor the URL gave a checksum.
        if (null == checksum) {
            throw new TransportException("Photo checksum is not defined in packet: " + packetIn);
        }
        // An empty key-192 value or an empty chksum query parameter is rejected here.
        if (checksum.length() <= 0) {
            throw new TransportException("Empty photo checksum in packet: " + packetIn);
        }
        return new PictureAttrPacket(packetIn, type, sender, recipient, checksum, url);
    }

    /**
     * Extracts checksum from the URL of the picture
     *
     * @param url      - URL of the picture
     * @param username - sender username to recognize the default picture path
     * @param inPacket - incoming packet for logging
     * @return extracted checksum, or a dummy one for the default picture path
     */
    private static final String extractChecksum(URL url, String username, InboundPacket inPacket) {
        // The result stays null unless the query or the default-path rule supplies a value.
        String checksum = null;
        // Parse the checksum from the picture URL query...
        String query = url.getQuery();
        // An absent or empty query skips parsing and goes straight to the path check.
        if (null != query && query.length() > 0) {
            HttpListParam structQuery;
            try {
                structQuery = HttpListParam.parseQuery(query);
                // getValue may give null when the query has no chksum parameter, which leads to
                // the path fallback.
                checksum = structQuery.getValue("chksum");
            } catch (ParseException e) {
                // A malformed query is only logged and treated as having no checksum, so parsing
                // continues.
                log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Cannot parse query " + query);
                // cannot extract
            }
        }
        // fall back to a dated dummy checksum for the default picture path
        if (null == checksum) {
            String path = url.getPath();
            // The whole path must equal the fixed default-image prefix followed by the sender
            // username, ignoring letter case; for username alice, only a path ending in that
            // prefix plus alice matches.
            boolean hasDefaultContact = null != path && path.equalsIgnoreCase("/v1/displayImage/custom/yahoo/" + username);
            if (hasDefaultContact) {
                // The placeholder is DUMMY_ followed by the day, month and year, so the same
                // default picture gets a new checksum each calendar day.
                checksum = "DUMMY_" + EIMManagerDate.getInstance().formatDate("ddMMyyyy");
                log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "Use dummy checksum " + checksum + " from packet: " + inPacket);
            }
        }
        // Only logging happens here; a null result is reported to parseFrom, which throws.
        if (null != checksum) {
            if (logProto)
                log.traceInfo(EIMLogger.LogModule.YIM_PROTO, "Parse checksum '" + checksum + "' from URL: " + url);
        } else {
            if (logParse) log.traceWarn(EIMLogger.LogModule.YIM_PROTO, "No checksum defined in URL: " + url);
        }
        return checksum;
    }
}
