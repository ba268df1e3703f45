/*
 * Checks a web session through the web-session-validate path and passes the server's valid flag
 * back as the server data. Each of the four ids is sent only when it is non-null.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class WebSessionValidateRequest extends JsonRequest implements Executable{

    public WebSessionValidateRequest(Redirect redirect, RedirectSession session, URL server, Integer webSession, Integer userId, Integer adminLevel, Integer groupId){
        super(redirect,session,server,"/json/red_web_session_validate");
        // webSession is sent as uid, userId as sid, adminLevel as pid and groupId as code.
        if(webSession != null){
            addParamIfPresent("uid",webSession.toString());
        }
        if(userId != null){
            addParamIfPresent("sid",userId.toString());
        }
        if(adminLevel != null){
            addParamIfPresent("pid",adminLevel.toString());
        }             
        if(groupId != null){
            addParamIfPresent("code",groupId.toString());
        }
    }
    
    // server data is the "valid" flag of the response
    @Override
    protected ServerResponse parseResponse(Map intermediate) throws Exception {
        ServerResponse response = new ServerResponse();
        // A missing valid key leaves the server data null rather than false, while the error code
        // is still 1.
        Boolean validated=(Boolean)intermediate.get("valid");
        
        response.setErrorCode(1);
        response.setServerData(validated);
        return response;
    }
}
