/*
 * Sets the user's presence state and status message through "/api2/set_status", sending uid, sid
 * and pid only when non-null. The incoming state is converted by the base class's toEimState
 * before it is sent as "state", and the message goes out as "status_msg". parseResponse ignores
 * the reply and returns error code 1 with data true.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class SetStatusRequest extends JsonRequest implements Executable {
    /** Creates a "set_status" request object.
     *
     * @param state - the new state
     * @param statusMsg - the new status message
     */
    public SetStatusRequest(

        Redirect manager,
        RedirectSession context,
        URL serverURL,
        Integer oemId,
        Integer uid,
        Integer sid,
        Integer pid,
        Integer state,
        String statusMsg
    ) {
        super(manager, context, serverURL, "/api2/set_status");

        if (uid != null) {
            this.addParamIfPresent("uid", uid.toString());
        }
        if (sid != null) {
            this.addParamIfPresent("sid", sid.toString());
        }
        if (pid != null) {
            this.addParamIfPresent("pid", pid.toString());
        }
        if (pid != null) {
            this.addParamIfPresent("mid", "0");
        }
        if (state != null) {
            // The first argument to toEimState is fixed at true. The converted value is sent
            // through toString, so it must be non-null.
            Integer eimState =
                toEimState(true, state);

            this.addParamIfPresent("state", eimState.toString());
        }
        if (statusMsg != null) {
            this.addParamIfPresent("status_msg", statusMsg);
        }
    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        // The result is fixed, so no field of the reply can turn it into a failure.
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }

}
