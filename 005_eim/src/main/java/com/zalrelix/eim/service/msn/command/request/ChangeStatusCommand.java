/*
 * Builds a CHG request with a status code at index 0, permission bits at index 1 and a URL-encoded
 * display value at index 2. getStatus and getMode parse indexes 0 and 1 back. The enabled flag is
 * held in a field and is not written to any parameter.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.DisplayPicture;
import com.zalrelix.eim.service.msn.PermissionFlags;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.UserStatus;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.util.text.IdValidator;

public class ChangeStatusCommand extends ParamCommand {

    private boolean enabled;

    public ChangeStatusCommand(RequestQueue queue) {
        super(queue);
        setCommandName("CHG");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * OFFLINE is refused with IllegalArgumentException and null with NullPointerException.
     */
    public void setStatus(UserStatus status) {
        if (status == null) {
            throw new NullPointerException();
        }
        if (status == UserStatus.OFFLINE) {
            throw new IllegalArgumentException(status.toString());
        }
        setParam(0, status.getCode());
    }

    /**
     * A null argument is ignored, leaving index 2 with whatever it held before.
     */
    public void setDisplayName(DisplayPicture displayName) {
        if (displayName == null) {
            return;
        }
        setParam(2, StringCodecUtil.encodeURL(displayName.toString()));
    }

    /**
     * The bits are written in decimal, which getMode reads back through IdValidator.parseId.
     */
    public void setMode(PermissionFlags mode) {
        setParam(1, String.valueOf(mode.getBits()));
    }

    public UserStatus getStatus() {
        return UserStatus.fromCode(getParam(0));
    }

    public PermissionFlags getMode() {
        return PermissionFlags.fromBits(IdValidator.parseId(getParam(1)));
    }
}
