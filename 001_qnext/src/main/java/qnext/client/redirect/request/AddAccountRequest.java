/*
 * Builds a request to the /api2/add_account endpoint that registers an account for a service,
 * turning each non-null constructor argument into a string parameter. parseResponse never looks at
 * the JSON, so any reply body that reaches it counts as success: it always reports code 1 with
 * data true.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class AddAccountRequest extends JsonRequest implements Executable 
{
    /**
     * Every argument except redirect, session and url may be null, and a null argument adds no
     * parameter at all.
     */
    public AddAccountRequest(Redirect redirect, RedirectSession session,
            URL url,
            Integer uid,
            Integer sid,
            Integer pid,
            String service,
            String login,
            String password,
            Boolean autoConnect,
            Boolean autoReconnect,
            String server,
            String resource,
            Integer port,
            Boolean isSecure,
            Boolean isRequired,
            Boolean isXMPP,
            Integer lastState)
    {
        super(redirect, session, url, "/api2/add_account");
        super.setStrictMode(false);

        if ( uid != null )
            addParamIfPresent("uid", uid.toString());
        if ( sid != null )
            addParamIfPresent("sid", sid.toString());
        if ( pid != null )
            addParamIfPresent("pid", pid.toString());

        // Sent as the literal "false" on every request, whatever autoConnect holds, because
        // autoConnect travels separately as auto_connect.
        addParamIfPresent("connect", "false");
                 
        if (service != null)
        	addParamIfPresent("service", service);
        if (login != null)
        	addParamIfPresent("login", login);
        if (password != null)
        	addParamIfPresent("password", password);
        // Boolean.toString yields "true" or "false", so Boolean.TRUE becomes auto_connect=true.
        if (autoConnect != null)
        	addParamIfPresent("auto_connect", autoConnect.toString());
        if (autoReconnect != null)
        	addParamIfPresent("auto_reconnect", autoReconnect.toString());
        if (server != null)
        	addParamIfPresent("server", server);
        if (port != null)
        	addParamIfPresent("port", port.toString());
        if (isSecure != null)
        	addParamIfPresent("is_secure", isSecure.toString());
        if (isRequired != null)
        	addParamIfPresent("is_required", isRequired.toString());
        if (isXMPP != null)
        	addParamIfPresent("is_xmpp", isXMPP.toString());
        if (resource != null)
        	addParamIfPresent("resource", resource);
        if (lastState != null)
        	addParamIfPresent("last_state", lastState.toString());        	
    }

    @Override
    protected ServerResponse parseResponse(Map jsonData) throws Exception
    {
        ServerResponse response = new ServerResponse();
        // Fixed success: the parsed map is ignored, so any body that gets this far gives error
        // code 1 with data true.
        response.setErrorCode(1);
        response.setServerData(true);
        return response;
    }
}
