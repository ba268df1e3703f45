package com.zalrelix.media.audio.util;

/**
 * This class holds a global enabled flag.
 */
public class GlobalFlags {

    /**
     * Starts as true; one value is shared by all callers of this class.
     */
    private static boolean enabled = true;

    /** Set global flag. @param b new state */
    public static void setEnabled(boolean b) {
        enabled = b;
    }

    /** Get global flag. @return current state */
    public static boolean isEnabled() {
        return enabled;
    }
}
