package com.zalrelix.eim.model.exception;

import com.zalrelix.eim.model.PermitMode;
import com.zalrelix.eim.model.UidUser;

/**
 * The owner's permit mode refuses an action of the given permission type towards a user. It is
 * unchecked: the handlers of incoming events let it reach the service, which logs it.
 */
public class EIMExceptionPermission extends RuntimeException {

    private final int permissionType;
    private final UidUser uidUser;
    private final PermitMode permitMode;

    public EIMExceptionPermission(int permissionType, UidUser uidUser, PermitMode permitMode) {
        super("Permission " + permissionType + " refused for " + uidUser + " in mode " + permitMode);
        this.permissionType = permissionType;
        this.uidUser = uidUser;
        this.permitMode = permitMode;
    }

    public final UidUser getUidUser() {
        return uidUser;
    }

    public final PermitMode getPermitMode() {
        return permitMode;
    }
}
