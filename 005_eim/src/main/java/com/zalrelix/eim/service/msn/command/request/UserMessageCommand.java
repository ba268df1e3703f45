/*
 * Builds a UUM request with the recipient at index 0, a numeric kind at index 1, a numeric format
 * at index 2 and a byte body set through setContent.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class UserMessageCommand extends ParamCommand {

    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;

    public UserMessageCommand(RequestQueue queue) {
        super(queue);
        setCommandName("UUM");
        // The format starts at 1, so callers need setFormat only for other values.
        setFormat(1);
    }

    @Override
    protected boolean expectsResponse() {
        return true;
    }

    public void setRecipient(String recipient) {
        setParam(0, recipient);
    }

    public void setKind(int kind) {
        setParam(1, String.valueOf(kind));
    }

    public void setFormat(int format) {
        setParam(2, String.valueOf(format));
    }

    public void setContent(byte[] contents) {
        setData(contents);
    }
}
