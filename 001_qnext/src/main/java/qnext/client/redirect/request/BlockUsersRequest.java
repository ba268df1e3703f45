/*
 * Builds a block-users request to its API path, adding uid, sid, pid and mid as parameters only
 * when each is non-null. The response is parsed by JsonRequest, and error bodies never reach the
 * parseResponse below.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class BlockUsersRequest extends JsonRequest implements Executable{

    public BlockUsersRequest(Redirect redirect, RedirectSession session, URL server, Integer uid, Integer sid, Integer pid, Integer mid) {
        super(redirect, session, server, "/api2/send_block_users");
        if(uid != null)
            addParamIfPresent("uid", uid.toString());
        if(sid != null)
            addParamIfPresent("sid", sid.toString());
        if(pid != null)
            addParamIfPresent("pid", pid.toString());
        if(mid != null)
            addParamIfPresent("mid", mid.toString());
    }
    
    @Override
    protected ServerResponse parseResponse(Map intermediate) throws Exception {
    	// Nothing in the parsed map is read; any non-error body yields error code 1 with data
    	// true.
    	ServerResponse response = null;
        response = new ServerResponse();            
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
