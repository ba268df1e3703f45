/*
 * Builds a remove-account request, adding uid, sid, pid and mid as parameters only when each is
 * non-null, and parses the reply with strict mode turned off. Any non-error reply is reported as
 * success.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class RemoveAccountRequest extends JsonRequest implements Executable{

	public RemoveAccountRequest(Redirect redirect, RedirectSession session, URL server, Integer uid, Integer sid,  Integer pid, Integer mid ) {
		super(redirect, session, server, "/api2/remove_account");
		// With strict mode off, JsonRequest builds a non-strict JsonParser; parseErrorResponse
		// therefore accepts errorCode as an Integer as well as a Long.
		super.setStrictMode(false);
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
    	ServerResponse response = null;
        // The parsed map is not read; the result is error code 1 with data true.
        response = new ServerResponse();            
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
