package com.zalrelix.eim.service.oscar.data.net;

import java.net.Inet4Address;

/**
 * The IPv4 address of this host as the direct-connection info of the profile carries it: four
 * bytes, or one 32-bit number.
 */
public final class LocalAddress {
    private final byte[] address;

    private LocalAddress(final byte[] address) {
        this.address = address;
    }

    public static LocalAddress of(final Inet4Address address) {
        return new LocalAddress(address.getAddress());
    }

    public byte[] getBytes() {
        return address.clone();
    }

    public long toUInt() {
        return ((address[0] & 0xffL) << 24) | ((address[1] & 0xffL) << 16) | ((address[2] & 0xffL) << 8) | (address[3] & 0xffL);
    }

    @Override
    public String toString() {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }
}
