package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Date;

/**
 * The presence of a buddy as the server last told it: user class, times, ICQ status, status text
 * and capabilities.
 */
public final class BuddyInfo {
    /** User class bits. */
    public static final int CLASS_UNCONFIRMED = 0x0001;
    public static final int CLASS_AWAY = 0x0020;

    public static final int TLV_CAPABILITIES = 0x000D;

    /** 16-byte capability ids and the flag each sets (see CapabilityFlags). */
    private static final long[][] CAPABILITY_IDS = {
        // ICQ server relay: type-2 (RTF-capable) messages
        {0x094613494C7F11D1L, 0x8222444553540000L, 2},
        // ICQ RTF messages
        {0x97B12751243C4334L, 0xAD22D6ABF73F1492L, 8},
        // AIM chat rooms
        {0x748F2420628711D1L, 0x8222444553540000L, 1024},
    };

    private final ScreenName screenName;
    private final long userClass;
    private final Date onlineSince;
    private final Date idleSince;
    private final Date awaySince;
    private final long icqStatus;
    private final String statusText;
    private final Date capTime;
    private final int capabilities;

    BuddyInfo(final ScreenName screenName, final long userClass, final Date onlineSince, final Date idleSince, final Date awaySince,
              final long icqStatus, final String statusText, final Date capTime, final int capabilities) {
        this.screenName = screenName;
        this.userClass = userClass;
        this.onlineSince = onlineSince;
        this.idleSince = idleSince;
        this.awaySince = awaySince;
        this.icqStatus = icqStatus;
        this.statusText = statusText;
        this.capTime = capTime;
        this.capabilities = capabilities;
    }

    /**
     * Reads the presence from a user info block received at the given time.
     *
     * @param previous what was known of the buddy before, or null; it keeps the away time and the
     *                 capabilities when this block leaves them out
     */
    static BuddyInfo read(final UserInfoBlock block, final BuddyInfo previous, final Date now) {
        final long userClass = Math.max(0L, block.getNumber(UserInfoBlock.TLV_USER_CLASS));
        final long since = block.getNumber(UserInfoBlock.TLV_ONLINE_SINCE);
        final long idleMinutes = block.getNumber(UserInfoBlock.TLV_IDLE_MINUTES);
        final long status = block.getNumber(UserInfoBlock.TLV_STATUS);
        final boolean away = 0 != (userClass & CLASS_AWAY);
        final Date awaySince = !away ? null : (null != previous && null != previous.awaySince ? previous.awaySince : now);
        final ByteBlock caps = block.getTlv(TLV_CAPABILITIES);
        final Date capTime = null != caps ? now : (null != previous ? previous.capTime : null);
        final int flags = null != caps ? readCapabilities(caps) : (null != previous ? previous.capabilities : 0);
        final String text = block.getStatusText();
        return new BuddyInfo(block.getScreenName(), userClass,
                since > 0 ? new Date(since * 1000L) : null,
                idleMinutes > 0 ? new Date(now.getTime() - idleMinutes * 60000L) : null,
                awaySince,
                status >= 0 ? (status & 0xffffL) : -1L,
                null != text ? text : (null != previous ? previous.statusText : null),
                capTime, flags);
    }

    static int readCapabilities(final ByteBlock caps) {
        int flags = 0;
        for (int pos = 0; pos + 16 <= caps.getLength(); pos += 16) {
            final long high = readLong(caps, pos);
            final long low = readLong(caps, pos + 8);
            for (final long[] id : CAPABILITY_IDS) {
                if (id[0] == high && id[1] == low) {
                    flags |= (int) id[2];
                }
            }
        }
        return flags;
    }

    private static long readLong(final ByteBlock block, final int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (block.get(offset + i) & 0xff);
        }
        return value;
    }

    public ScreenName getScreenName() {
        return screenName;
    }

    public boolean isAway() {
        return 0 != (userClass & CLASS_AWAY);
    }

    /** False for an account the server marks unconfirmed. */
    public boolean isAuthorized() {
        return 0 == (userClass & CLASS_UNCONFIRMED);
    }

    public Date getOnlineSince() {
        return onlineSince;
    }

    public Date getIdleSince() {
        return idleSince;
    }

    /** When the buddy was first seen away, or null while it is not. */
    public Date getAwaySince() {
        return awaySince;
    }

    /** The ICQ status flags, or -1 when the server sent none (AIM). */
    public long getIcqStatus() {
        return icqStatus;
    }

    public String getStatusText() {
        return statusText;
    }

    /** When the capabilities were last received, or null when never. */
    public Date getCapTime() {
        return capTime;
    }

    /** The capability flags, kept with the contact so they can be read back later. */
    public Integer getExtraData() {
        return Integer.valueOf(capabilities);
    }

    @Override
    public String toString() {
        return "BuddyInfo{" + screenName + ", class=0x" + Long.toHexString(userClass) + ", icqStatus=" + icqStatus
                + ", caps=0x" + Integer.toHexString(capabilities) + '}';
    }
}
