/*
 * Builds a request to the add-group API path, adding each of uid, sid, pid, mid and name as a
 * parameter only when it is non-null. JsonRequest sends any body that carries an errorCode to
 * parseErrorResponse, so parseResponse here runs only for bodies without one.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class AddGroupRequest extends JsonRequest implements Executable{

    public AddGroupRequest(Redirect redirect, RedirectSession session, URL server, Integer uid, Integer sid, Integer pid, Integer mid, String name ) {
        super(redirect, session, server, "/api2/add_group");
        if(uid != null)
            addParamIfPresent("uid", uid.toString());
        if(sid != null)
            addParamIfPresent("sid", sid.toString());
        if(pid != null)
            addParamIfPresent("pid", pid.toString());
        if(mid != null)
            addParamIfPresent("mid", mid.toString());
        if(name != null)
            addParamIfPresent("name", name);
    }
    
    @Override
    protected ServerResponse parseResponse(Map intermediate) throws Exception {
        // The parsed map is not read; success is reported as error code 1 with server data true.
        ServerResponse response = new ServerResponse();            
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
