/*
 * Builds an SBP request holding a user id at index 0, a key's string form at index 1 and a
 * URL-encoded value at index 2; only the value is encoded.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class SetPersonalPropertyCommand extends ParamCommand {

    public SetPersonalPropertyCommand(RequestQueue queue) {
        super(queue);
        setCommandName("SBP");
    }

    public void setUserId(String userId) {
        setParam(0, userId);
    }

    public void setKey(AliasKey key) {
        setParam(1, key.toString());
    }

    public void setValue(String value) {
        setParam(2, StringCodecUtil.encodeURL(value));
    }
}
