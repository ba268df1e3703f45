/*
 * Immutable failure record holding the error code and error URL from an authentication response.
 */
package com.zalrelix.eim.service.loginresult;

import com.zalrelix.eim.service.oscar.protocol.cmd.auth.AuthResponse;
import com.zalrelix.eim.util.exception.ConstantNames;

public final class AuthFailureInfo extends ResultInfo {
    private final int errorCode;
    private final String errorUrl;

    public AuthFailureInfo(AuthResponse failure) {
        this(failure.getErrorCode(), failure.getErrorUrl());
    }

    AuthFailureInfo(int errorCode, String errorUrl) {
        this.errorCode = errorCode;
        this.errorUrl = errorUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    @Override
    public String toString() {
        String constantName = null;
        // Code -1 skips the lookup; otherwise the name of a matching AuthResponse constant fitting
        // ERROR_.* is appended in parentheses when found, and nothing is appended when the lookup
        // returns null.
        if (errorCode != -1) constantName =
                ConstantNames.findName(AuthResponse.class, errorCode, "ERROR_.*");
        return "AuthFailureInfo{" +
                "errorUrl=" + errorUrl +
                ", errorCode=" + errorCode + ((constantName == null) ? "" : " (" + constantName + ')') +
                '}';
    }
}
