/*
 * Sends a chat message by e-mail through "/json/red_send_email_chat", with optional oemid, uid,
 * sid and pid plus name, email and message texts, each stored only when non-null. getRequestType
 * overrides the base class to return 1 when all three texts are present as parameters and -2032
 * otherwise. parseResponse ignores the reply and returns error code 1 with data true.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SendEmailChatRequest extends JsonRequest implements Executable {
    public SendEmailChatRequest(
            Redirect manager,
            RedirectSession context,
            URL serverURL,
            Integer oemId,
            Integer uid,
            Integer sid,
            Integer pid,
            String name,
            String email,
            String message
    ) {
        super(manager, context, serverURL, "/json/red_send_email_chat");
        // The parameter is sent as lowercase "oemid" here, while other requests such as
        // TextAdListRequest use "oemId".
        if (oemId != null) {
            this.addParamIfPresent("oemid", oemId.toString());
        }
        if (uid != null) {
            this.addParamIfPresent("uid", uid.toString());
        }
        if (sid != null) {
            this.addParamIfPresent("sid", sid.toString());
        }
        if (pid != null) {
            this.addParamIfPresent("pid", pid.toString());
        }
        if (name != null) {
            this.addParamIfPresent("name", name);
        }
        if (email != null) {
            this.addParamIfPresent("email", email);
        }
        if (message != null) {
            this.addParamIfPresent("message", message);
        }

    }

    // name, email and message are all required
    @Override
    protected int getRequestType() {
        // The check reads the stored parameters back through getDecodedParam, so a text passed as
        // null, and therefore never added, fails it. Passing a null email, for example, gives
        // -2032.
        if (this.getDecodedParam("name") != null
                && this.getDecodedParam("email") != null
                    && this.getDecodedParam("message") != null) {
            return 1;
        } else {
            return -2032;
        }
    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        // The reply content is not inspected, so nothing the server returns in the map changes
        // this result.
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }

}
