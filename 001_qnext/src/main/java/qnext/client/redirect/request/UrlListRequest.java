package qnext.client.redirect.request;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

/**
 * UrlListRequest
 * extracts urls from the redirect to pass back to the core.
 */
public class UrlListRequest extends JsonRequest implements Executable 
{    
  public UrlListRequest(Redirect redirect, 
         RedirectSession session,
         URL url,
         Integer oemid)
  {
    super(redirect, session, url, "/json/red_url_list");
    
    if (oemid != null)
      addParamIfPresent("oemid", oemid.toString());
  }

  /**
   * The server responds with:
   *   urlList: entries holding urlCode and urlDestination
   *   updateServers: list of server Strings
   */
  @Override
  @SuppressWarnings("unchecked")
  protected ServerResponse parseResponse(Map parsedJson) throws Exception
  {
    ArrayList response = new ArrayList();
    // Both urlList and updateServers must be present, and every entry needs a urlCode. If any is
    // missing, the parse throws.
    List urlList = (List)parsedJson.get("urlList");
    Iterator urlListIterator = urlList.iterator();
    while (urlListIterator.hasNext())
    {
      Map urlEntry = (Map)urlListIterator.next();
      String urlCode = (String)urlEntry.get("urlCode");
      String urlDestination = (String)urlEntry.get("urlDestination");
      
      // the URLUP code gets built below from the update servers, so ignore it here.
      if (!urlCode.equalsIgnoreCase("URLUP")) 
        response.add(urlCode + "=" + urlDestination);
    }
    
    // Servers are joined with ';', so ["a", "b"] gives "URLUP=a;b". An empty list still yields
    // "URLUP=".
    String urlUpUrls = "";
    List updateServers = (List)parsedJson.get("updateServers");
    Iterator upDateServerIterator = updateServers.iterator();
    while (upDateServerIterator.hasNext())
    {
      if (urlUpUrls.length() > 0)
        urlUpUrls += ";";
      String updateServer = (String)upDateServerIterator.next();
      urlUpUrls += updateServer;
      
    }
    
    // This is always added last, so the result holds exactly one URLUP entry whatever codes the
    // server listed.
    response.add("URLUP=" + urlUpUrls);
    
    ServerResponse ret = new ServerResponse();
    ret.setErrorCode(1);     
    ret.setServerData(response);
    return ret;
  }  
}
