/*
 * Asks the redirect's "/json/red_get_webmail_contacts" endpoint for the contacts of a webmail
 * account and returns them as Contact objects. oemid, uid, sid, pid, login, password and service
 * are added as parameters only when they are non-null. parseResponse reads only userName and email
 * from each entry.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;
import qnext.search.Contact;

/**
 * WebmailContactsRequest
 * requests contact information from a webmail provider
 * then hands back a list of qnext contacts to make
 */
public class WebmailContactsRequest extends JsonRequest implements Executable 
{    
  public WebmailContactsRequest(Redirect redirect, 
                                RedirectSession session,
                                URL url,
                                Integer oemid, 
                                Integer uid, 
                                Integer sid,
                                Integer pid,
                                String login,
                                String password,
                                String service)
  {
    super(redirect, session, url, "/json/red_get_webmail_contacts");
    
    if (oemid != null)
      addParamIfPresent("oemid", oemid.toString());
       
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
       
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
    
    if (login != null)
      addParamIfPresent("login", login);
    
    if (password != null)
      addParamIfPresent("password", password);

    if (service != null)
      addParamIfPresent("service", service);    
  }

  /**
   * The server responds with a contacts list whose entries hold:
   *   userName: String
   *   email: String
   */
  @Override
  @SuppressWarnings("unchecked")
  protected ServerResponse parseResponse(Map parsedJson) throws Exception
  {
    ServerResponse response = new ServerResponse();
    
    // A null reply, a missing "contacts" list or an empty one all report success with null data,
    // so callers have to treat null as no contacts rather than as a failure.
    if (parsedJson == null || parsedJson.get("contacts") == null || ((List)parsedJson.get("contacts")).size() == 0)
    {
      // no contacts: still report success, without server data
      response.setErrorCode(1);
      response.setServerData(null);
    }
    else 
    {       
      List serverData = (List)parsedJson.get("contacts");            
      // The array is sized to the list, and one Contact is filled per entry, in list order.
      Contact[] contacts = new Contact[serverData.size()];
      
      int i = 0;
      for (Map contactData : (List<Map>)serverData )
      {        
        // Of the eighteen constructor arguments, only the second (userName) and the sixth (email)
        // come from the reply. All the others are empty strings, and a missing userName or email
        // is passed as null.
        Contact contact = new Contact(
            "",
            (String)contactData.get("userName"),
            "",
            "",
            "",
            (String)contactData.get("email"),
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
            );       
        contacts[i++] = contact;           
      }
      
      response.setErrorCode(1);     
      response.setServerData(contacts);
    }        
    return response;
  }  
}
