/*
 * Asks the server for a single user's name by id and returns that name as the server data.
 * UsernameCache-style callers can read the name from getServerData when the error code is 1.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class GetUserNamesRequest extends JsonRequest implements Executable{

    public GetUserNamesRequest(Redirect redirect, RedirectSession session, URL server, Integer uid) {
        super(redirect, session, server, "/json/red_get_user_names");
        if(uid != null)
            addParamIfPresent("uidlist", uid.toString());
    }
    
    // server data is the userName of the first entry in the users list
    @Override
    protected ServerResponse parseResponse(Map intermediate) throws Exception {
        ServerResponse response = null;
        // There is no guard here: a missing users key or an empty list throws from this method
        // instead of returning a response.
        List users = (List)intermediate.get("users");
        Map user = (Map)users.get(0);
        String data = ((String)user.get("userName"));
        response = new ServerResponse();            
        response.setErrorCode(1);
        response.setServerData(data);
        return response;
    }
}
