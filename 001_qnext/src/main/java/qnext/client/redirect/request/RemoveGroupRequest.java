/*
 * Removes a named group through "/api2/remove_group", sending uid, sid, pid, mid and name only
 * when each is non-null. The reply map is never read, so parseResponse reports error code 1 with
 * data true whenever it runs.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class RemoveGroupRequest extends JsonRequest implements Executable {

     /** Creates a "remove_group" request.
     */
    public RemoveGroupRequest(
            Redirect manager,
            RedirectSession context,
            URL serverURL,
            Integer uid,
            Integer sid,
            Integer pid,
            Integer mid,
            String name
    ) {
        super(manager, context, serverURL, "/api2/remove_group");

        // Ids are sent as decimal strings. A null name means the request carries no name parameter
        // at all, so the server decides what that means.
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
        if (name != null) {
            this.addParamIfPresent("name", name);
        }
    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        // The result is fixed, so no field of the reply can change it.
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
