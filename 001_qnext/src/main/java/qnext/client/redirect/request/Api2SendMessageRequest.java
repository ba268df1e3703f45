/*
 * Builds a request to the "/api2/send_message" path from whichever of uid, sid, pid, mid, tc and
 * msg are non-null, each stored as a parameter under its own name. The numeric ids are sent as
 * decimal strings, and tc and msg are passed as given. parseResponse does not look at the reply
 * map, so any reply that reaches it yields the same success result.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class Api2SendMessageRequest extends JsonRequest implements Executable {

    /** Creates a "send_message" request object.
     *
     * @param msg - the message to send
     */

    public Api2SendMessageRequest(
            Redirect manager,
            RedirectSession context,
            URL serverURL,
            Integer uid,
            Integer sid,
            Integer pid,
            Integer mid,
            String tc,
            String msg
    ) {
        super(manager, context, serverURL, "/api2/send_message");

        // Null arguments are skipped rather than sent as empty values, so which parameters go out
        // depends on the caller.
        if (uid != null) {
            this.addParamIfPresent("uid", uid.toString());
        }
        if (sid != null) {
            this.addParamIfPresent("sid", sid.toString());
        }
        if (pid != null) {
            this.addParamIfPresent("pid", pid.toString());
        }
        if (mid != null) {
            this.addParamIfPresent("mid", mid.toString());
        }
        if (tc != null) {
            this.addParamIfPresent("tc", tc);
        }
        if (msg != null) {
            this.addParamIfPresent("msg", msg);
        }
    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        // Error code 1 is the success value used across these request classes; true as server data
        // only signals completion.
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
