/*
 * Builds a PRP request with the property key's string form at index 0 and the value at index 1;
 * the value is URL-encoded and the key is written as is.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.AliasKey;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class PropertyCommand extends ParamCommand {

    public PropertyCommand(RequestQueue queue) {
        super(queue);
        setCommandName("PRP");
    }

    public void setProperty(AliasKey property) {
        setParam(0, property.toString());
    }

    public void setValue(String value) {
        setParam(1, StringCodecUtil.encodeURL(value));
    }
}
