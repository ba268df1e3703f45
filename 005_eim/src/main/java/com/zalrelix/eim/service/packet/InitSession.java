/*
 * Parses the session initialization packet into an event carrying the owner recipient, session
 * timestamp, cookies, picture share descriptor and set of user aliases. parse delegates to
 * parseInitSession, which reads all pairs in one pass. It then adjusts the share type, resolves a
 * share URL through PictureDescriptorUpdate and builds the event. Bad aliases, an unresolvable URL
 * and an empty descriptor are logged rather than thrown, so parsing raises no TransportException.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class InitSession extends SessionEvent implements HasRecipient {
    private final UserUid recipient; 
    private final CookieJar cookies; 
    private final String timestamp;
    private final PictureShare picture;
    /**
     * Insertion-ordered set of distinct aliases, kept in the order the lists arrived.
     */
    private final Set<UserUid> users;

    private InitSession(InboundPacket packet, Set users, CookieJar cookies, UserUid recipient, String timestampSession, PictureShare picture) {
        super(PacketType.InitSession, packet);
        this.users = users;
        this.cookies = cookies;
        this.recipient = recipient;
        this.timestamp = timestampSession;
        this.picture = picture;
    }

    @Override
    boolean isSupportedAction(MessageType mtAction) {
        return MessageType.INIT_SESSION == mtAction;
    }

    public UserUid getRecipient() {
        return recipient;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public CookieJar getCookies() {
        return cookies;
    }

    public PictureShare getPicture() {
        return picture;
    }

    public Set<UserUid> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        return super.toString() +
               "\nuidRecipient=" + recipient +
               ", picture=" + picture +
               "\ntimestampSession=" + timestamp +
               DbgEx.toString("\nlistIdent=", users, 0) +
               "\nlistCookie=" + cookies;
    }

    /**
     * Splits a comma-separated list and adds each alias; StringTokenizer skips empty entries, so
     * "x,,y" yields two. A repeated alias, as in "x,y,x", is kept once and a warning is logged. An
     * alias that createUidUser rejects is dropped and is logged only when logParse is on.
     */
    private static final void addUsersFromList(IdentityManager identity, String sIdentityList, Set set) {
        if (null != sIdentityList) {
            StringTokenizer toks = new StringTokenizer(sIdentityList, ",");
            while (toks.hasMoreTokens()) {
                String sIdentity = toks.nextToken();
                try {
                    UserUid uid = identity.createUidUser(sIdentity);
                    if (false == set.add(uid)) {
                        log.traceWarn(LogModule.YIM_PROTO, "Doubled alias " + uid + " in list: " + sIdentityList);
                    }
                } catch (Exception e) {
                    if (logParse) {
                        log.traceWarnWithError(LogModule.YIM_PROTO, "Invalid alias " + sIdentity + " in list: " + sIdentityList, e);
                    }
                }
            }
        }
    }

    private static final InitSession parseInitSession(InboundPacket packet, IdentityManager identity, ClientSettings settings) {
        Set users = new LinkedHashSet();
        // The 3 is only an initial capacity, so more cookies can be added. Values for which
        // parseCookie returns null are skipped.
        CookieJar cookies = new CookieJar(3);
        UserUid recipient = null;
        Enumeration pairs = packet.getPairs();
        String checksum = null;
        int shareType = -1;
        String shareHandle = null;
        String timestampSession = null;
        int shareCount = -1;
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {
                case 3:
                    // Here key 3, not key 5 as in the other events, carries the recipient; the
                    // current value is passed as the fallback, and the recipient stays null if key
                    // 3 never appears.
                    recipient = identity.parseOwnerUidOr(pair.getValue(), recipient);
                    break;

                case 24:
                    timestampSession = pair.getValue();
                    break;

                case 89: 
                    addUsersFromList(identity, pair.getValue(), users);
                    break;

                case 59:
                    Cookie cookie = CookieJar.parseCookie(pair.getValue());
                    if (null != cookie) {
                        cookies.addCookie(cookie);
                    }
                    break;

                case 192:
                    checksum = pair.getValue();
                    break;

                case 197:
                    shareHandle = pair.getValue();
                    break;
                    
                case 198:
                    shareCount = pair.getIntValueOr(shareCount);
                    break;
                    
                case 213:
                    shareType = pair.getIntValueOr(shareType);
                    break;
                    
                // These keys are consumed silently so they do not show up in the unused-pair log.
                case 87:
                case 88:
                case 185:
                    break;
                    
                default:
                    if (logParseUnused) {
                        logUnusedPair(packet.getAction(), pair);
                    }
                    break;
            }
        }

        // A type-1 share is accepted only with a count of exactly one; otherwise it falls back to
        // type 0. Example: type 1 with count 2 becomes type 0. So does type 1 with key 198 absent,
        // since the count then stays -1.
        if ((shareType == 1) && (shareCount != 1)) {
            shareType = 0;
        }
        
        URL shareUrl = null;
        // A resolution failure is logged and leaves the URL null; the descriptor is still built
        // with that null URL.
        try {
            shareUrl = PictureDescriptorUpdate.resolveUrl(settings, shareType, shareHandle);
        } catch (TransportException e) {
            log.traceErrError(LogModule.YIM_PROTO, e);
        }
        PictureShare desc = new PictureShare(shareType, checksum, shareHandle, null, shareUrl);
        // An invalid descriptor only triggers a warning; the event is still returned with it.
        if (false == desc.hasPayload()) {
            EIMLogger.getInstance().traceWarn(LogModule.YIM_PROTO, "Receive invalid init descriptor: " + desc + " in packet: " + packet);
        }
        return new InitSession(packet, users, cookies, recipient, timestampSession, desc);
    }

    /**
     * Package-level entry point; it needs the client settings only to resolve the share URL.
     */
    static final InitSession parse(InboundPacket packet, IdentityManager identity, ClientSettings settings) {
        return parseInitSession(packet, identity, settings);
    }
}
