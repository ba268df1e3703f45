/*
 * Immutable failure record holding the SNAC error code taken from a SnacError.
 */
package com.zalrelix.eim.service.loginresult;

import com.zalrelix.eim.service.oscar.protocol.cmd.error.SnacError;
import com.zalrelix.eim.util.exception.ConstantNames;

public final class SnacErrorFailureInfo extends ResultInfo {
    private final int snacError;


    public SnacErrorFailureInfo(SnacError error) {
        this(error.getErrorCode());
    }

    SnacErrorFailureInfo(int snacError) {
        this.snacError = snacError;
    }

    public int getSnacError() {
        return snacError;
    }

    @Override
    public String toString() {
        String snacErrorNameStr = null;
        // For any code but -1, the name of a matching SnacError constant fitting CODE_.* is
        // appended in parentheses when the lookup finds one.
        if (snacError != -1) snacErrorNameStr =
                ConstantNames.findName(SnacError.class, snacError, "CODE_.*");
        return "SnacErrorFailureInfo{" +
                "snacError=" + snacError + ((snacErrorNameStr == null) ? "" : " (" + snacErrorNameStr + ')') +
                '}';
    }
}
