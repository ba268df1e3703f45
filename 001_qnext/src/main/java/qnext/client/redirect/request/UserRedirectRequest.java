/*
 * Requests contact details for a list of user ids from "/json/red_user_redirect" and turns the
 * reply into a PulseResponse. The id list is sent joined with ";" and also kept, because
 * parseResponse builds one PeerResponse per listed id, in list order. Each peer is filled from the
 * matching contact in the reply, or with zeroed placeholder values if none matches. Top-level
 * reply flags set the pulse message code and interval.
 */
package qnext.client.redirect.request;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import qnext.client.internal.PeerResponse;
import qnext.client.internal.PulseResponse;
import qnext.client.internal.ServerResponse;
import qnext.client.redirect.Redirect;
import qnext.client.redirect.session.RedirectSession;

public class UserRedirectRequest extends JsonRequest implements Executable
{
  /**
   * Pulse interval in milliseconds, which is five minutes, used when the reply has no
   * "pulseInterval".
   */
  public static final int DEFAULT_PULSE_INTERVAL = 300000;

  /**
   * parseResponse iterates this list, so a null list, which the constructor accepts, makes
   * parseResponse throw NullPointerException.
   */
  private List uidList;
  private Redirect parentRedirect;


  public UserRedirectRequest(
    Redirect parent,
    RedirectSession invoker,
    URL serverUrl,
    Integer oemID,
    Integer uid,
    Integer sid,
    Integer pid,
    String reportedIp,
    List uidList)
  {
    super(parent, invoker, serverUrl, "/json/red_user_redirect");

    if (oemID != null)
      addParamIfPresent("oemid", oemID.toString());

    if (uid != null)
      addParamIfPresent("uid", uid.toString());

    if (sid != null)
      addParamIfPresent("sid", sid.toString());

    if (pid != null)
      addParamIfPresent("pid", pid.toString());

    if (reportedIp != null)
      addParamIfPresent("reportedip", reportedIp);

    if (uidList != null)
      putParam("uidlist", joinValues(uidList, ";", false), false);

    this.uidList = uidList;
    parentRedirect = parent;
  }


  /**
   * Sets bit 1 for no incoming connections, 4 for no outgoing and 2 for restricted outgoing. For
   * example, "CONNECT_IN_NONE" with "CONNECT_OUT_RESTRICTED" gives 3. Both strings must be
   * non-null.
   */
  private int toConnectAttributes(String conIn, String conOut)
  {
    int attr = 0;
    // "CONNECT_IN_NONE" : 1
    // "CONNECT_IN_FULL" : 0
    if (conIn.equals("CONNECT_IN_NONE"))
      attr |= 1;
    if (conOut.equals("CONNECT_OUT_NONE"))
      attr |= 4;
    if (conOut.equals("CONNECT_OUT_RESTRICTED"))
      attr |= 2;
    return attr;
  }


  private String buildIpList(
    String conIn,
    Integer port,
    String reportedIP,
    String detectedIP,
    List proxyRoutes)
  {
    // Any incoming level other than CONNECT_IN_FULL, ignoring case, counts as restricted.
    boolean restricted = conIn.equalsIgnoreCase("CONNECT_IN_FULL") == false;
    int portInt = (port == null) ? 443 : port.intValue();
    // For example, restricted with reported R, detected D and port 5000 gives ":R-5000:D-5000".
    // Each proxy route then appends ":reportedIp-port:detectedIp-port" using that route's own
    // port.
    String reportedIP_port = ((restricted) ? ":" : "") + reportedIP + "-" + String.valueOf(port);
    String detectedIP_port = detectedIP + "-" + String.valueOf(port);
    String proxyRoute = reportedIP_port + ":" + detectedIP_port;

    if (restricted && proxyRoutes != null)
    {
      Iterator it = proxyRoutes.iterator();
      while (it.hasNext())
      {
        Map route = (Map) it.next();
        Object reported = route.get("reportedIp");
        Object detected = route.get("detectedIp");
        Object realport = route.get("port");
        String proxyReportedIpPort = reported + "-" + realport;
        String proxyDetectIpPort = detected + "-" + realport;
        proxyRoute += ":" + proxyReportedIpPort;
        proxyRoute += ":" + proxyDetectIpPort;
      }
    }
    return proxyRoute;
  }


  @Override
  protected ServerResponse parseResponse(Map respMap) throws Exception
  {
    ServerResponse ret = new ServerResponse();
    List suppliedContacts = (List) respMap.get("contactList");
    HashMap contacts = new HashMap();
    // The reply is indexed by userId as an Integer so that it matches the Integer ids in uidList.
    // A missing contactList leaves the index empty, so every peer becomes a placeholder.
    if (suppliedContacts == null)
    {
      // do nothing
    }
    else
    {
      Iterator it = suppliedContacts.iterator();
      while (it.hasNext())
      {
        Map contact = (Map) it.next();
        int iuid = ((Long) contact.get("userId")).intValue();
        contacts.put(Integer.valueOf(iuid), contact);
      }
    }

    PulseResponse pulseResp = new PulseResponse();
    pulseResp.message = 0;

    // Each later true flag overwrites the code. With "restart" and "shutdown" both true the
    // message is 2; with only "updatesAvailable" and "ipChanged" true it is 16.
    if ((respMap.get("updatesAvailable") != null)
      && ((Boolean) respMap.get("updatesAvailable")).booleanValue())
      pulseResp.message = 4;
    if ((respMap.get("ipChanged") != null) && ((Boolean) respMap.get("ipChanged")).booleanValue())
      pulseResp.message = 16;
    if ((respMap.get("updatedRequired") != null)
      && ((Boolean) respMap.get("updatedRequired")).booleanValue())
      pulseResp.message = 8;
    if ((respMap.get("restart") != null) && ((Boolean) respMap.get("restart")).booleanValue())
      pulseResp.message = 1;
    if ((respMap.get("shutdown") != null) && ((Boolean) respMap.get("shutdown")).booleanValue())
      pulseResp.message = 2;

    if (respMap.get("pulseInterval") != null)
    {
      Long l = (Long) respMap.get("pulseInterval");
      // The server gives the interval in seconds, so 60 becomes 60000 ms. The int multiplication
      // overflows above about 2147483 seconds.
      pulseResp.nextPulse = l.intValue() * 1000;
    }
    else
    {
      pulseResp.nextPulse = DEFAULT_PULSE_INTERVAL;
    }

    pulseResp.params = null;

    // Use uidList to iterate through peers
    List contactLst = uidList;
    pulseResp.peers = new PeerResponse[contactLst.size()];

    Integer contactObj;
    Map contact;
    PeerResponse pr;
    Iterator it = contactLst.iterator();
    // i is the array slot, so peers follow uidList order, including ids the reply omitted.
    for (int i = 0; it.hasNext(); i++)
    {
      contactObj = (Integer) it.next();
      pr = new PeerResponse();
      contact = (Map) contacts.get(contactObj);
      if (contact != null)
      {
        // userId, sessionId and port are unboxed from Long, so a contact missing any of them
        // throws NullPointerException.
        pr.UID = ((Long) contact.get("userId")).intValue();
        pr.sessionID = ((Long) contact.get("sessionId")).intValue();
        pr.attributes =
          toConnectAttributes(
            (String) contact.get("connectLevelIn"),
            (String) contact.get("connectLevelOut"));
        pr.ipList =
          buildIpList(
            (String) contact.get("connectLevelIn"),
            Integer.valueOf(((Long) contact.get("port")).intValue()),
            (String) contact.get("reportedIp"),
            (String) contact.get("detectedIp"),
            (List) contact.get("proxyList"));
        // A null clientType or "qnext" gives 0, "web" 1, "mobile" 2 and "multi" 4, ignoring case.
        // Any other string keeps the 0 set here.
        pr.clientType = 0;
        if (contact.get("clientType") == null)
        {
          pr.clientType = 0;
        }
        else if (((String) contact.get("clientType")).equalsIgnoreCase("qnext"))
        {
          pr.clientType = 0;
        }
        else if (((String) contact.get("clientType")).equalsIgnoreCase("web"))
        {
          pr.clientType = 1;
        }
        else if (((String) contact.get("clientType")).equalsIgnoreCase("mobile"))
        {
          pr.clientType = 2;
        }
        else if (((String) contact.get("clientType")).equalsIgnoreCase("multi"))
        {
          pr.clientType = 4;
        }

        Long online = (Long) contact.get("online");
        pr.online = (online == null) ? 0 : online.intValue();
      }
      else
      {
        // Contact was not received in the response
        pr.UID = contactObj.intValue();
        pr.sessionID = 0;
        pr.attributes = 0;
        pr.ipList = "0.0.0.0-0:0.0.0.0-0";
        pr.online = 0;
      }
      pulseResp.peers[i] = pr;
    }

    ret.setErrorCode(1);
    ret.setServerData(pulseResp);
    return ret;
  }

}
