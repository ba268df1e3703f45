/*
 * Builds an edit-contact request, adding uid, sid, pid, mid, tc and the name as parameters only
 * when each is non-null. Error bodies are handled by JsonRequest, so parseResponse only has to
 * signal success.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class EditContactRequest extends JsonRequest implements Executable{

    public EditContactRequest(Redirect redirect, RedirectSession session, URL server, Integer uid, Integer sid,  Integer pid, Integer mid, String tc, String name ) {
        super(redirect, session, server, "/api2/edit_contact");
        if(uid != null)
            addParamIfPresent("uid", uid.toString());
        if(sid != null)
            addParamIfPresent("sid", sid.toString());
        if(pid != null)
            addParamIfPresent("pid", pid.toString());
        if(mid != null)
            addParamIfPresent("mid", mid.toString());
        if(tc != null)
            addParamIfPresent("tc", tc);
        if(name != null)
            addParamIfPresent("display_name", name);
    }
    
    @Override
    protected ServerResponse parseResponse(Map intermediate) throws Exception {
        // The map contents are ignored; reaching this method means the body had no errorCode, so
        // the result is error code 1 with data true.
        ServerResponse response = null;
        response = new ServerResponse();            
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
