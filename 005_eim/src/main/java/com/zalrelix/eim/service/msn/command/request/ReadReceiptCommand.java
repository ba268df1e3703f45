/*
 * Builds a REA request with the user id at index 0 as given and the recipient name at index 1 in
 * URL-encoded form.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class ReadReceiptCommand extends ParamCommand {

    public ReadReceiptCommand(RequestQueue queue) {
        super(queue);
        setCommandName("REA");
    }

    public void setUserId(String userId) {
        setParam(0, userId);
    }

    public void setRecipientName(String recipientName) {
        setParam(1, StringCodecUtil.encodeURL(recipientName));
    }
}
