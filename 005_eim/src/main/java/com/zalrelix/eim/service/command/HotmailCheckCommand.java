/*
 * Wraps a received mail-notification command: index 0 holds its kind, index 1 a URL-encoded
 * address and index 2 a count, and getRawData exposes the message body unchanged.
 */
package com.zalrelix.eim.service.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.util.text.IdValidator;

public class HotmailCheckCommand extends BaseCommand {

    public HotmailCheckCommand(RequestQueue queue) {
        super(queue);
        setCommandName("MSG");
    }

    @Override
    protected boolean isTracked() {
        return false;
    }

    @Override
    protected boolean expectsResponse() {
        return true;
    }

    public String getKind() {
        return getParam(0);
    }

    public String getUrl() {
        return StringCodecUtil.decodeURL(getParam(1));
    }

    public int getCount() {
        return IdValidator.parseId(getParam(2));
    }

    /**
     * The literal is on the left of equals, so a null first parameter gives false rather than an
     * exception.
     */
    public boolean isHotmail() {
        return "Hotmail".equals(getParam(0));
    }

    public byte[] getRawData() {
        return getData();
    }
}
