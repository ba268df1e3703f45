/*
 * Fetches proxy users from the redirect's "/json/red_get_proxies" endpoint and turns each into a
 * ProxyDescription for the core. uid, num, sid and pid are added as parameters only when they are
 * non-null. parseResponse maps each entry's connect levels to attribute bits and joins its
 * detected IP and port into one string.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.List;
import java.util.Map;

import qnext.client.internal.ProxyDescription;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class ProxiesRequest extends JsonRequest implements Executable 
{    
  public ProxiesRequest(Redirect redirect, 
                        RedirectSession session,
                        URL url,
                        Integer uid, 
                        Integer num, 
                        Integer sid,
                        Integer pid)
  {
    super(redirect, session, url, "/json/red_get_proxies");
    
    super.setStrictMode(false);
    
    if (uid != null)
      addParamIfPresent("uid", uid.toString());
    
    if (num != null)
      addParamIfPresent("num", num.toString());
    
    if (sid != null)
      addParamIfPresent("sid", sid.toString());
       
    if (pid != null)
      addParamIfPresent("pid", pid.toString());
  }

  @Override
  protected ServerResponse parseResponse(Map parsedJson) throws Exception
  {
    // Each list element is read as a map with connectLevelIn, connectLevelOut, detectedIp, port,
    // userName, userId and an optional proxyType.
    List serverData = (List)parsedJson.get("proxyUsers");

    // no proxy list in the reply
    if (serverData == null)
    {
      ServerResponse response = new ServerResponse();
      // A reply without "proxyUsers" yields code -2034 and null data. An empty list still succeeds
      // with an empty array.
      response.setErrorCode(-2034);
      response.setServerData(null);
      return response;
    }
  
    ProxyDescription[] proxies = new ProxyDescription[serverData.size()];
    
    int i = 0;
    for (Map proxy : (List<Map>)serverData )
    {
      ProxyDescription pd = new ProxyDescription();
      // Bit values are 1 for CONNECT_IN_NONE, 4 for CONNECT_OUT_NONE and 2 for
      // CONNECT_OUT_RESTRICTED. For example, in NONE with out RESTRICTED gives 1 | 2 = 3. The two
      // out bits exclude each other because they test the same field.
      int attributes = 0;
      
      if (proxy.get("connectLevelIn").equals("CONNECT_IN_NONE"))
        attributes |= 1;
      
      if (proxy.get("connectLevelOut").equals("CONNECT_OUT_NONE"))
        attributes |= 4;
      
      if (proxy.get("connectLevelOut").equals("CONNECT_OUT_RESTRICTED"))
        attributes |= 2;
      
      pd.attributes = attributes;
      // Joins the IP and the port with a hyphen, so port 8080 gives "<detectedIp>-8080". port must
      // be an Integer in the parsed JSON.
      pd.ip = (String)proxy.get("detectedIp") + "-" + ((Integer)proxy.get("port")).toString();
      pd.name = (String)proxy.get("userName");
      pd.UID = (Integer)proxy.get("userId");   
      // A missing proxyType becomes 0.
      pd.proxyType = proxy.get("proxyType") != null ? ((Integer)proxy.get("proxyType")).intValue() : 0;
      proxies[i++] =  pd;
      logger.info("providing core with proxy: " + pd.toString());
    }
    
    ServerResponse response = new ServerResponse();
    response.setServerData(proxies);
    response.setErrorCode(1);
    return response;
  }  
}
