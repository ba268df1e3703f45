package com.zalrelix.eim.util.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

/**
 * A 16-byte id of this machine, the same on every call and every run: an MD5 digest of the host
 * name and the hardware addresses of the network interfaces.
 */
public final class MachineId {

    private static byte[] id;

    private MachineId() {
    }

    public static synchronized byte[] getBytes() {
        if (id == null) {
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            try {
                md5.update(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // no host name: the interfaces alone make the id
            }
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] mac = ni.getHardwareAddress();
                    if (mac != null) {
                        md5.update(mac);
                    }
                }
            } catch (Exception e) {
                // no interfaces readable: the host name alone makes the id
            }
            id = md5.digest();
        }
        return id.clone();
    }
}
