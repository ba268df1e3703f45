/*
 * Builds a request to /api2/add_contact that files a contact into a group, sending each non-null
 * id, the tc string and the group name as parameters. The reply is never inspected, and
 * parseResponse always returns code 1 with data true.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class AddContactRequest extends JsonRequest implements Executable 
{
    public AddContactRequest(Redirect redirect, RedirectSession session,
            URL url, 
            Integer uid,
            Integer sid,
            Integer pid,
            Integer mid,
            String  tc,
            String  group)
    {
        super(redirect, session, url, "/api2/add_contact");
        // Null arguments are skipped, so a null group, for example, sends no group parameter.
        if ( uid != null )
            addParamIfPresent("uid", uid.toString());
        if ( sid != null )
            addParamIfPresent("sid", sid.toString());
        if ( pid != null )
            addParamIfPresent("pid", pid.toString());
        if ( mid != null )
            addParamIfPresent("mid", mid.toString());
        if ( tc != null )
            addParamIfPresent("tc", tc);
        if ( group != null )
            addParamIfPresent("group", group);
    }

    @Override
    protected ServerResponse parseResponse(Map jsonData) throws Exception
    {
        ServerResponse response = new ServerResponse();
        // Same fixed success as the add-account request, and jsonData is not read.
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
