/*
 * Tells the server through the typing path whether the user is typing, adding uid, sid, pid, mid,
 * tc and is_typing as parameters only when each is non-null. JsonRequest handles error replies, so
 * parseResponse only has to report success.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class TypingRequest extends JsonRequest implements Executable{

    public TypingRequest(Redirect redirect, RedirectSession session, URL server, Integer uid, Integer sid, Integer pid, Integer mid, String tc, Boolean is_typing ) {
        super(redirect, session, server, "/api2/typing");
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
        if(is_typing != null)
            addParamIfPresent("is_typing", is_typing.toString());
    }
    
    @Override
    protected ServerResponse parseResponse(Map intermediate) throws Exception {
    	ServerResponse response = null;
        // The reply map is not read; the result is error code 1 with data true.
        response = new ServerResponse();            
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
