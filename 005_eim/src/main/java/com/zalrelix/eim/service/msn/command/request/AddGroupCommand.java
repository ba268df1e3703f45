/*
 * Builds an outgoing ADG request carrying one group name, which the setter stores URL-encoded at
 * index 0 and the getter decodes again, so the two round-trip.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class AddGroupCommand extends ParamCommand {

    public AddGroupCommand(RequestQueue queue) {
        super(queue);
        setCommandName("ADG");
    }

    public void setGroupName(String groupName) {
        setParam(0, StringCodecUtil.encodeURL(groupName));
    }

    public String getGroupName() {
        return StringCodecUtil.decodeURL(getParam(0));
    }
}
