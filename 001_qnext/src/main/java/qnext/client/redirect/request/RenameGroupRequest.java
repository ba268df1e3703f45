/*
 * Renames a group through "/api2/rename_group", sending uid, sid, pid and mid plus the current and
 * new names, each only when non-null. The reply map is never read: parseResponse returns error
 * code 1 with data true whenever it runs.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class RenameGroupRequest extends JsonRequest implements Executable {

    /**
     * Creates a "rename_group" request.
     */
    public RenameGroupRequest(

            Redirect manager,
            RedirectSession context,
            URL serverURL,
            Integer uid,
            Integer sid,
            Integer pid,
            Integer mid,
            String oldname,
            String newname
    ) {
        super(manager, context, serverURL, "/api2/rename_group");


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
        // The wire names are "old_name" and "new_name", not the Java parameter names, so a
        // server-side rename must be matched here.
        if (oldname != null) {
            this.addParamIfPresent("old_name", oldname);
        }
        if (newname != null) {
            this.addParamIfPresent("new_name", newname);
        }
    }

    @Override
    protected ServerResponse parseResponse(Map map) throws Exception {
        // The result is fixed, so nothing in the reply, such as a missing group, changes it.
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
