package com.zalrelix.eim.service.oscar.data.oscar;

/**
 * A state change with nothing more to tell.
 */
public final class NormalStateInfo implements StateInfo {
    public static final NormalStateInfo INSTANCE = new NormalStateInfo();

    private NormalStateInfo() {
    }

    @Override
    public String toString() {
        return "NormalStateInfo";
    }
}
