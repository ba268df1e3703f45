package com.zalrelix.eim.service.oscar.protocol.snaccmd.factory;

/**
 * What a session tells the servers about its client: the identity sent with the log-on request and
 * the SNAC families, with their versions, that it asks for when signing on.
 */
public interface ServiceFactory {
    /** The client name, as in "ICQBasic". */
    String getClientName();

    int getClientId();

    int getMajor();

    int getMinor();

    int getPoint();

    int getBuild();

    long getDistribution();

    /**
     * @return pairs of family and version, in the order they are asked for
     */
    int[][] getFamilyVersions();

    /**
     * @return the version this client speaks of the family, or -1 when it does not use it
     */
    int getFamilyVersion(int family);
}
