/*
 * Builds a REG request with the login at index 0 as given and the password at index 1, URL-encoded
 * before it is stored.
 */
package com.zalrelix.eim.service.msn.command.request;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.command.ParamCommand;

public class RegisterCommand extends ParamCommand {

    public RegisterCommand(RequestQueue queue) {
        super(queue);
        setCommandName("REG");
    }

    public void setLogin(String login) {
        setParam(0, login);
    }

    public void setPassword(String password) {
        setParam(1, StringCodecUtil.encodeURL(password));
    }
}
