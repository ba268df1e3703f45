/*
 * Detects the operating system family and the native byte order once, in two static initializers
 * that run in source order when the class loads, and stores them in static fields read by the
 * getters. The OS family comes from the first three letters of the os.name property. Byte order
 * comes from java.nio, with property-based fallbacks if that lookup throws an Error.
 * isInterruption does not use that state; it searches an exception's cause chain for an
 * InterruptedException.
 */
package com.zalrelix.media.audio.util;

import com.zalrelix.media.audio.codecs.share.AudioLogger;

import java.nio.ByteOrder;

/** 
 * Collect information about the platform, we are running on.
 */
public class PlatformInfo {

    /**
     * Possible values of osType; the getters here test only for OS_WINDOWS.
     */
    public final static int OS_UNKNOWN = 0,
            OS_WINDOWS = 1,
            OS_LINUX = 2,
            OS_MAC = 3,
            OS_UNIX = 4;

    private static int osType = OS_UNKNOWN;
    private static String osName;

    static {
        detectOs();
    }

    private static void detectOs() {
        osName = "Unknown";
        try {
            osName = System.getProperty("os.name");
        } catch (Exception e) {
            AudioLogger.traceErr("Util", e);
        }
        // Lower-cases the first three characters of the name, or the whole name if it is shorter.
        // For example, Linux gives lin and Mac OS X gives mac; names that start otherwise map to
        // OS_UNKNOWN.
        String start = osName.toLowerCase().substring(
                0,
                Math.min(3, osName.length())
        );

        if (start.equalsIgnoreCase("win")) {
            osType = OS_WINDOWS;
        } else if (start.equalsIgnoreCase("lin")) {
            osType = OS_LINUX;
        } else if (start.equalsIgnoreCase("mac")) {
            osType = OS_MAC;
        } else if (start.equalsIgnoreCase("uni")) {
            osType = OS_UNIX;
        } else {
            osType = OS_UNKNOWN;
        }
    }

    private static boolean bigEndian;

    static {
        detectByteOrder();
    }

    private static void detectByteOrder() {
        bigEndian = false;
        try {
            // If this throws an Error, the sun.cpu.endian property is checked for big, and if that
            // property is absent, os.arch is checked for ppc; otherwise the little-endian default
            // stays.
            bigEndian = ByteOrder.BIG_ENDIAN.equals(ByteOrder.nativeOrder());
        } catch (Error err) { // seems not to be available
            AudioLogger.traceWarn("Util", err);
            String str = null;
            try {
                str = System.getProperty("sun.cpu.endian");
            } catch (Exception e) {
                AudioLogger.traceErr("Util", e);
            }
            if (str != null) {
                bigEndian = str.toLowerCase().indexOf("big") > -1;
            } else {
                try {
                    str = System.getProperty("os.arch");
                } catch (Exception e) {
                    AudioLogger.traceErr("Util", e);
                }
                if (str != null) {
                    bigEndian = str.toLowerCase().indexOf("ppc") > -1;
                }
            }
        }
    }

    /** 
     * @return true, if the system is BigEndian, false for LittleEndian
     */
    public static boolean isBigEndian() {
        return bigEndian;
    }

    /* ----------------------------
     * Getters
     -----------------------------*/
    public static boolean isWindows() {
        return OS_WINDOWS == osType;
    }
    
    /**
     * Same test as isWindows; FileHelper uses this one to set its case rule.
     */
    public static final boolean isWindowsOs() {
        return OS_WINDOWS == osType;
    }
    
    /**
     * Walk up an exception's cause chain for
     * interruption checking.
     */
    public static boolean isInterruption(Exception e) {
        // Example: a RuntimeException whose cause is an InterruptedException returns true on the
        // second step, while a chain that ends without one returns false.
        boolean ret = false;
        if (false == ret) {
            Throwable t = e;
            while (null != t) {
                ret = t instanceof InterruptedException;
                if (true == ret) {
                    return ret;
                }
                t = t.getCause();
            }
            return ret;
        } else {
            return ret;
        }
    }
}
