package com.zalrelix.eim.service.oscar.protocol.snac.login;

import com.zalrelix.eim.service.oscar.protocol.snaccmd.factory.ServiceFactory;

/**
 * The client identity of an AIM or ICQ session. The configured version info may replace the name
 * and the numbers of the flavour: "name/major.minor.point.build", where either part may be left
 * out ("ICQBasic", "5.9.0.3702"). Anything it leaves out or that does not parse keeps the
 * flavour's value.
 */
public final class ClientVersion implements ServiceFactory {
    public static final int AIM = 1;
    public static final int ICQ = 2;

    /** SNAC families and versions both flavours use: generic, location, buddy, ICBM, privacy, lookup, stats, chat navigation, chat, icons, SSI. */
    private static final int[][] AIM_FAMILIES = {
        {0x0001, 4}, {0x0002, 1}, {0x0003, 1}, {0x0004, 1}, {0x0009, 1}, {0x000a, 1},
        {0x000b, 1}, {0x000d, 1}, {0x000e, 1}, {0x0010, 1}, {0x0013, 4}
    };

    /** ICQ adds the ICQ meta family. */
    private static final int[][] ICQ_FAMILIES = {
        {0x0001, 4}, {0x0002, 1}, {0x0003, 1}, {0x0004, 1}, {0x0009, 1}, {0x000a, 1},
        {0x000b, 1}, {0x0010, 1}, {0x0013, 4}, {0x0015, 1}
    };

    private final int flavour;
    private final String clientName;
    private final int clientId;
    private final int major;
    private final int minor;
    private final int point;
    private final int build;
    private final long distribution;

    private ClientVersion(final int flavour, final String clientName, final int clientId, final int major, final int minor, final int point, final int build, final long distribution) {
        this.flavour = flavour;
        this.clientName = clientName;
        this.clientId = clientId;
        this.major = major;
        this.minor = minor;
        this.point = point;
        this.build = build;
        this.distribution = distribution;
    }

    /**
     * @param info    the configured version info; null or empty keeps the flavour's identity
     * @param flavour AIM or ICQ
     */
    public static ClientVersion create(final String info, final int flavour) {
        if (AIM != flavour && ICQ != flavour) {
            throw new IllegalArgumentException("Unknown client flavour: " + flavour);
        }
        String name = ICQ == flavour ? "ICQBasic" : "AOL Instant Messenger, version 5.9.3702/WIN32";
        final int clientId = ICQ == flavour ? 0x010a : 0x0109;
        final int[] numbers = ICQ == flavour ? new int[] {20, 52, 1, 3916} : new int[] {5, 9, 0, 3702};
        final long distribution = ICQ == flavour ? 0x043dL : 0x0104L;

        if (null != info && 0 != info.trim().length()) {
            String rest = info.trim();
            final int slash = rest.lastIndexOf('/');
            if (slash >= 0 && isVersion(rest.substring(slash + 1))) {
                if (slash > 0) {
                    name = rest.substring(0, slash);
                }
                rest = rest.substring(slash + 1);
            } else if (!isVersion(rest)) {
                name = rest;
                rest = "";
            }
            if (0 != rest.length()) {
                final String[] parts = rest.split("\\.");
                for (int i = 0; i < parts.length && i < numbers.length; i++) {
                    numbers[i] = Integer.parseInt(parts[i]);
                }
            }
        }
        return new ClientVersion(flavour, name, clientId, numbers[0], numbers[1], numbers[2], numbers[3], distribution);
    }

    private static boolean isVersion(final String text) {
        return text.matches("\\d{1,5}(\\.\\d{1,5}){0,3}");
    }

    public String getClientName() {
        return clientName;
    }

    public int getClientId() {
        return clientId;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPoint() {
        return point;
    }

    public int getBuild() {
        return build;
    }

    public long getDistribution() {
        return distribution;
    }

    public int[][] getFamilyVersions() {
        final int[][] source = ICQ == flavour ? ICQ_FAMILIES : AIM_FAMILIES;
        final int[][] copy = new int[source.length][];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i].clone();
        }
        return copy;
    }

    public int getFamilyVersion(final int family) {
        for (final int[] pair : ICQ == flavour ? ICQ_FAMILIES : AIM_FAMILIES) {
            if (pair[0] == family) {
                return pair[1];
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return clientName + ' ' + major + '.' + minor + '.' + point + '.' + build;
    }
}
