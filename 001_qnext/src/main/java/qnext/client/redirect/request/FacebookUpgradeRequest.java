/*
 * Sends an upgrade request to the redirect's "/json/upgrade_facebook_account" endpoint, with uid,
 * sid, pid and password added as parameters only when they are non-null. Whatever the server
 * replies, parseResponse reports code 1 with true as the data.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

/**
 * FacebookUpgradeRequest
 * requests to upgrade an existing qnext account to a facebook account. 
 */
public class FacebookUpgradeRequest extends JsonRequest implements Executable 
{    
  String password = null;
  
  public FacebookUpgradeRequest(Redirect redirect, 
                                RedirectSession session,
                                URL url,                                
                                Integer uid, 
                                Integer sid,
                                Integer pid,
                                String password)
  {
    super(redirect, session, url, "/json/upgrade_facebook_account");
    
   
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
       
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    
    if (password != null)
      addParamIfPresent("password", password);
  }

  /**
   * Always reports success, with true as the server data.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected ServerResponse parseResponse(Map parsedJson) throws Exception
  {
    ServerResponse response = new ServerResponse();
    
    response.setErrorCode(1);     
    response.setServerData(true);
    
    return response;
  }  
}
